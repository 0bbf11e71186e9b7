/*
 * Tests CCSLaunch end to end on a simulated board: a debug launch with launch and terminate
 * scripts, groups and visibility, a refused second launch and the order of events on termination;
 * failed launches and their error codes; a canceled debugger start; run mode; and stopping the
 * plugin. A session-started listener registered once in boot attaches a Recorder to each new
 * DsfSession and keeps the newest in lastSession, so tests can read service events and the session
 * of a failed launch. getCanLaunch is checked after every ending because a second launch is
 * refused while one is in progress.
 */
package com.ti.ccstudio.debug.launch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.example.Example;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.launch.LaunchValidationException.AttributeError;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.IApplication;

public class CCSLaunchTest {
	@TempDir
	static Path dir;
	/**
	 * Filled during the session's event dispatch while the test thread reads it, hence a
	 * copy-on-write list; the debug-launch test clears it before each phase.
	 */
	static final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * Set by the session-started listener, possibly from another thread, and read by failedLaunch.
	 */
	static volatile DsfSession lastSession;

	/** Records the simple names of the session's service events. */
	public static class Recorder {
		/**
		 * Takes Object so every event the session dispatches is recorded by simple class name.
		 */
		@DsfServiceEventHandler
		public void eventDispatched(Object event) {
			events.add(event.getClass().getSimpleName());
		}
	}

	/** Records what the launch-in-progress listeners are told. */
	static class Progress implements CCSLaunch.ILaunchInProgressListener {
		/**
		 * Booleans for progress changes and IApplication objects for creation and deconfiguration,
		 * in call order; tests split them by type with only().
		 */
		final List<Object> told = new ArrayList<>();

		public void onChanged(boolean inProgress) {
			told.add(inProgress);
		}

		public void onAppCreated(IApplication app) {
			told.add(app);
		}

		public void onAppAboutToBeDeconfigured(IApplication app) {
			told.add(app);
		}
	}

	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
		// Registered once for the whole class and never removed.
		DsfSession.addSessionStartedListener(s -> {
			lastSession = s;
			s.addServiceEventListener(new Recorder(), null);
		});
	}

	/** A .ccxml with CPU0 (debuggable, with program CPU0.txt) and the non-debug PMU0, in its own folder. */
	private static ILaunchConfigurationWorkingCopy configure(String name, String... attrs) throws Exception {
		Path folder = Files.createDirectories(dir.resolve(name));
		// CPU0 is a CortexM33 with program CPU0.txt; PMU0 is marked nonDebug.
		File ccxml = TestFiles.ccxml(folder, "board.ccxml", "connections/Sim_Connection.xml", "CPU0:CortexM33", "PMU0:PMU:nonDebug");
		TestFiles.program(folder, "CPU0.txt", "section .text code 0 0x100 4 01020304", "file /src main.c", "function main 0x100 0x104 main.c 3", "entry 0x100");
		ILaunchConfigurationWorkingCopy wc = Example.createConfiguration(name, ccxml).getWorkingCopy();
		// attrs are name/value pairs taken two at a time; an odd count would read past the end.
		for (int i = 0; i < attrs.length; i += 2)
			wc.setAttribute(attrs[i], attrs[i + 1]);
		return wc;
	}

	/** Waits up to 5 s for the condition. */
	private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms up to 100 times, about 5 s, then returns the condition's last value so
		// a slow success still passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		return condition.getAsBoolean();
	}

	private static <T> List<T> only(List<?> list, Class<T> type) {
		return list.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	@Test
	public void launchesAndTerminatesADebugSession() throws Exception {
		// Script text writing "<word> <board>" to the file named by out; out and board come from
		// the script vars set below, so the file's text shows which script ran and that it saw
		// them.
		String write = "java.nio.file.Files.writeString(java.nio.file.Paths.get(out), '%s ' + board);";
		Path start = Files.writeString(dir.resolve("start.js"), String.format(write, "started"));
		Path end = Files.writeString(dir.resolve("end.js"), String.format(write, "ended"));
		Path out = dir.resolve("out.txt");
		ILaunchConfigurationWorkingCopy wc = configure("debugged", CCSLaunchAttributes.ATTR_TERMINATE_SCRIPT, end.toString(),
				CCSLaunchAttributes.ATTR_LAUNCH_SCRIPT, start.toString());
		wc.setAttribute(CCSLaunchAttributes.ATTR_LAUNCH_SCRIPT_BASED, true);
		wc.setAttribute(CCSLaunchAttributes.ATTR_LAUNCH_SCRIPT_VARS, List.of("out=" + out, "board=Board0"));
		// With this set, PMU0, which has no program, is left out of the visible threads.
		wc.setAttribute(CCSLaunchAttributes.ATTR_SHOW_ONLY_CORES_WITH_PROGRAMS, true);
		CPUWrapper cpu0 = CPUWrapper.find("Board0/CPU0", CPUWrapper.newCPUWrappers(new CCSLaunchConfig(wc).getTargetConfigFile(), false));
		// One synchronized group holding only CPU0, stored as its memento.
		wc.setAttribute(CCSLaunchAttributes.ATTR_GROUP_LIST, new GroupInfo("Group 1", new ICPUInfo[] { cpu0 }, true).getMemento());
		Progress progress = new Progress();
		CCSLaunch.addLaunchInProgressChangeListener(progress);
		events.clear();
		try {
			CCSLaunch launch = Example.launch(wc.doSave(), "debug");
			assertTrue(launch.isInitialized());
			assertEquals("started Board0", Files.readString(out), "the launch script ran with the script vars");
			// While this launch is active, new launches are refused and it is the active one.
			assertFalse(CCSLaunch.getCanLaunch());
			assertSame(launch, CCSLaunch.getActiveCCSLaunch());
			ApplicationService service = Example.service(launch);
			ThreadDMContext[] threads = Example.query(launch, service::getCpuBeingDebugged);
			// Both cores are debugged threads, CPU0 first, the nonDebug PMU0 included.
			assertEquals(List.of("Board0/CPU0", "Board0/PMU0"), Arrays.stream(threads).map(ThreadDMContext::getId).collect(Collectors.toList()));
			assertEquals(1, threads[0].getModulesDMContext().getNumSymbolFiles(), "the program is loaded");
			assertArrayEquals(new ThreadDMContext[] { threads[0] }, Example.<ThreadDMContext[]>query(launch, service::getVisibleThreads), "PMU0 has no program");
			assertSame(threads[0].getMemoryBlockRetrieval(), launch.getAdapter(IMemoryBlockRetrieval.class));
			ApplicationDMContext app = service.getApplcationDMContext();
			ContainerXDMContext[] groups = Example.query(launch, rm -> service.getVisibleContainers(app, rm));
			assertEquals(1, groups.length);
			assertEquals("Group 1", groups[0].getId());
			assertArrayEquals(new ThreadDMContext[] { threads[0] }, groups[0].getThreads());
			// PMU0 lands in a fixed, hidden container named "Non Debuggable Devices".
			ContainerXDMContext nonDebug = app.getContainer("Non Debuggable Devices");
			assertArrayEquals(new ThreadDMContext[] { threads[1] }, nonDebug.getThreads());
			assertFalse(nonDebug.isVisible());
			assertTrue(launch.matchesCPUorISAName("Board0/CPU0", "Board0/CPU0"));
			// The ISA name matches only when CPUs are synchronized, which this configuration does
			// not set.
			assertFalse(launch.matchesCPUorISAName("CortexM33", "Board0/CPU0"), "CPUs are not synchronized");
			assertEquals(List.of("AppStartedEvent", "DSAppConfiguredEvent"), events.stream().filter(e -> e.startsWith("App") || e.startsWith("DSApp")).collect(Collectors.toList()));
			ILaunchConfiguration other = configure("other").doSave();
			// The second launch fails with DEBUGGER_SESSION_ALREADY_IN_PROGRESS carried as the
			// status exception, and the first keeps running.
			CoreException busy = assertThrows(CoreException.class, () -> other.launch("debug", null));
			assertEquals(AttributeError.DEBUGGER_SESSION_ALREADY_IN_PROGRESS, ((LaunchValidationException) busy.getStatus().getException()).getError());
			assertTrue(launch.canTerminate(), "the running launch goes on");

			String session = launch.getSession().getId();
			events.clear();
			launch.terminate();
			assertTrue(launch.isTerminated());
			assertTrue(CCSLaunch.getCanLaunch());
			// The DSF session ends after terminate returns, hence the poll.
			assertTrue(eventually(() -> DsfSession.getSession(session) == null), "the session ends");
			assertNull(CCSLaunch.getActiveCCSLaunch());
			// On termination, deconfigured comes before terminated, the reverse of started then
			// configured.
			assertEquals(List.of("DSAppDeconfiguredEvent", "AppTerminatedEvent"), events.stream().filter(e -> e.contains("App")).collect(Collectors.toList()));
			assertEquals("ended Board0", Files.readString(out), "the end script ran with the script vars");
			// The same application is reported at creation and at deconfiguration; progress flags
			// go true, true, false.
			List<IApplication> apps = only(progress.told, IApplication.class);
			assertEquals(2, apps.size());
			assertSame(apps.get(0), apps.get(1));
			assertFalse(apps.get(0).isConfigured(), "the engine is deconfigured");
			assertEquals(List.of(true, true, false), only(progress.told, Boolean.class));
		} finally {
			// Listeners are static, so this one is removed to keep it away from later launches.
			CCSLaunch.removeLaunchInProgressChangeListener(progress);
		}
	}

	private static LaunchValidationException failedLaunch(ILaunchConfiguration config) throws Exception {
		// Each failure is a CoreException with the launching error code; the
		// LaunchValidationException under it carries the specific error.
		CoreException e = assertThrows(CoreException.class, () -> config.launch("debug", null));
		assertEquals(CCSDebugPlugin.STATUS_ID_ERROR_LAUNCHING, e.getStatus().getCode());
		assertTrue(CCSLaunch.getCanLaunch(), "launching is allowed again");
		// Read after the failure, when boot's listener has stored the failed launch's session,
		// which must end as well.
		DsfSession session = lastSession;
		assertTrue(eventually(() -> DsfSession.getSession(session.getId()) == null), "the session ends");
		return (LaunchValidationException) e.getStatus().getException();
	}

	@Test
	public void failedLaunchesReportWhyAndAllowLaunchingAgain() throws Exception {
		ILaunchConfigurationWorkingCopy bad = configure("bad");
		// Truncated XML makes the debugger fail to initialize.
		Files.writeString(Path.of(new CCSLaunchConfig(bad).getTargetConfigFile()), "<targetConfiguration><connection");
		assertEquals(AttributeError.DEBUGGER_INITIALIZATION_ERROR, failedLaunch(bad.doSave()).getError());

		ILaunchConfigurationWorkingCopy missing = configure("missing");
		missing.removeAttribute(CCSLaunchAttributes.ATTR_TARGET_CONFIG);
		assertEquals(AttributeError.TARGET_CONFIG_FILE_NOT_SPECIFIED, failedLaunch(missing.doSave()).getError());

		ILaunchConfigurationWorkingCopy noFile = configure("noFile");
		String program = new CCSLaunchConfig(noFile).makeAttributeComposite("Board0/CPU0", CCSLaunchAttributes.ATTR_PROGRAM);
		// The per-CPU program key points at a file that does not exist; the error details name it.
		noFile.setAttribute(program, dir.resolve("absent.txt").toString());
		LaunchValidationException load = failedLaunch(noFile.doSave());
		assertEquals(AttributeError.DEBUGGER_TARGET_LOAD_FAILED, load.getError());
		assertTrue(load.getDetails()[0].contains("absent.txt"), load.getDetails()[0]);

		// A listener throwing at app creation must fail the launch with an initialization error
		// rather than hang, hence the 10 s preemptive timeout.
		Progress failing = new Progress() {
			@Override
			public void onAppCreated(IApplication app) {
				throw new IllegalStateException("listener failed");
			}
		};
		CCSLaunch.addLaunchInProgressChangeListener(failing);
		try {
			ILaunchConfiguration listener = configure("listener").doSave();
			assertEquals(AttributeError.DEBUGGER_INITIALIZATION_ERROR,
					assertTimeoutPreemptively(Duration.ofSeconds(10), () -> failedLaunch(listener)).getError());
		} finally {
			CCSLaunch.removeLaunchInProgressChangeListener(failing);
		}
	}

	@Test
	public void debuggerStartCanceledEndsTheRequest() throws Exception {
		// getLaunch builds the launch and its session without starting them, so the service can be
		// driven by hand.
		CCSLaunch launch = (CCSLaunch) new CCSLaunchDelegate().getLaunch(configure("canceled").doSave(), "debug");
		NullProgressMonitor pm = new NullProgressMonitor();
		pm.setCanceled(true);
		ApplicationService service = new ApplicationService(launch.getSession(), launch);
		// Initialization runs with a monitor already canceled.
		Example.query(launch, rm -> service.initialize2(rm, pm));
		CompletableFuture<IStatus> status = new CompletableFuture<>();
		// The request runs on the session executor; its monitor completes on ImmediateExecutor and
		// hands the status to the future.
		launch.getSession().getExecutor().execute(() -> service.getCpuBeingDebugged(
				new DataRequestMonitor<ThreadDMContext[]>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						status.complete(getStatus());
					}
				}));
		try {
			// The canceled start shows as CANCEL severity on the later request; shutdown and
			// endSession run in finally because no launch cleans this session up.
			assertEquals(IStatus.CANCEL, status.get(5, TimeUnit.SECONDS).getSeverity());
		} finally {
			Example.query(launch, rm -> service.shutdown(rm));
			DsfSession.endSession(launch.getSession());
		}
	}

	@Test
	public void runModeTerminatesByItself() throws Exception {
		// The run-mode launch ends its own session without a terminate call.
		CCSLaunch launch = Example.launch(configure("run").doSave(), "run");
		assertTrue(eventually(() -> DsfSession.getSession(launch.getSession().getId()) == null));
		assertTrue(launch.isTerminated());
		assertTrue(CCSLaunch.getCanLaunch());
	}

	@Test
	public void stoppingThePluginShutsDownRunningLaunches() throws Exception {
		CCSLaunch launch = Example.launch(configure("stopped").doSave(), "debug");
		Bundle bundle = CCSDebugPlugin.getDefault().getBundle();
		// Stopping the bundle terminates running launches and ends their sessions; it is started
		// again in finally for the remaining tests.
		bundle.stop();
		try {
			assertTrue(launch.isTerminated());
			assertNull(DsfSession.getSession(launch.getSession().getId()));
			assertTrue(CCSLaunch.getCanLaunch());
		} finally {
			bundle.start();
		}
	}
}
