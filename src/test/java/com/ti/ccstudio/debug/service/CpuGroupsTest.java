/*
 * Launches debug sessions on simulator .ccxml files and drives CPU grouping and core hiding
 * through the session's ApplicationService. start() stores the launch and the service, keeps each
 * debugged CPU's ThreadDMContext keyed by its id after the first slash, and registers an Events
 * listener. Actions go through run(), which executes them on the session executor and returns the
 * events they caused. tree() renders the visible threads and groups as a string for comparison.
 * Each test terminates its launch in a finally block.
 */
package com.ti.ccstudio.debug.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.debug.CCSDebugMessages;
import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.example.Example;
import com.ti.ccstudio.debug.example.HeadlessUIDelegate;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.launch.GroupInfo;
import com.ti.ccstudio.debug.launch.ICPUInfo;
import com.ti.ccstudio.debug.service.contexts.AbstractCCSDMContext;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.IVurtualDMContainer;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.events.CCSDMEvent;

/** CPU groups and showing/hiding cores in a launched session, through the session's ApplicationService. */
public class CpuGroupsTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
	}

	/** Records "EventName id" of the session's events, but those of the program loads. */
	public static class Events {
		/**
		 * Written by the event handler and drained by take on the test thread, so access goes
		 * through a synchronized list.
		 */
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		@DsfServiceEventHandler
		public void on(CCSDMEvent<?> e) {
			// Keeps the part after the first slash; an id with no slash, such as a group's, is
			// kept whole because indexOf gives -1 and substring starts at 0.
			String id = ((AbstractCCSDMContext) e.getDMContext()).getId();
			// Module events from program loads are dropped so the compared lists do not depend on
			// loading.
			if (!e.getClass().getSimpleName().startsWith("Modules"))
				seen.add(e.getClass().getSimpleName() + " " + id.substring(id.indexOf('/') + 1));
		}

		List<String> take() {
			// Copy and clear happen under the list's own lock, so no event added between them is
			// lost.
			synchronized (seen) {
				List<String> copy = new ArrayList<String>(seen);
				seen.clear();
				return copy;
			}
		}
	}

	private CCSLaunch launch;
	private ApplicationService app;
	private final Events events = new Events();
	private final Map<String, ThreadDMContext> cpu = new HashMap<String, ThreadDMContext>();

	private void start(ILaunchConfiguration config) throws Exception {
		launch = Example.launch(config, "debug");
		app = Example.service(launch);
		// The CPUs are looked up once per session, including the non-debug PMU used by
		// hidesAndShowsCores.
		for (ThreadDMContext t : Example.<ThreadDMContext[]>query(launch, app::getCpuBeingDebugged))
			cpu.put(t.getId().substring(t.getId().indexOf('/') + 1), t);
		// The listener is registered after setup, so events from starting the session are not in
		// the first run's result.
		launch.getSession().addServiceEventListener(events, null);
	}

	/** Runs the action on the session executor, then returns the events dispatched until then. */
	private List<String> run(Consumer<ApplicationService> action) throws Exception {
		Example.<Object>query(launch, rm -> {
			action.accept(app);
			rm.done();
		});
		// An empty second query is queued behind the first, so events the action dispatched onto
		// the executor are handled before take drains the list.
		Example.<Object>query(launch, rm -> rm.done());
		return events.take();
	}

	/**
	 * Lists the sorted visible thread ids, then, for the application context only, appends each
	 * visible group as its id followed by its own tree. For example, M1 and M2 ungrouped with M0
	 * in Group 1 render as [M1, M2, Group 1[M0]]. Groups are not sorted, and groups inside a group
	 * are not listed.
	 */
	private String tree(IVurtualDMContainer c) {
		List<String> ids = new ArrayList<String>();
		for (ThreadDMContext t : c.getVisibleThreads())
			ids.add(t.getId().substring(t.getId().indexOf('/') + 1));
		Collections.sort(ids);
		if (c instanceof ApplicationDMContext)
			for (ContainerXDMContext g : c.getVisibleContainers())
				ids.add(g.getId() + tree(g));
		return ids.toString();
	}

	/**
	 * A LinkedHashSet keeps the ids in the order given; an unknown id adds null.
	 */
	private Set<ThreadDMContext> set(String... ids) {
		Set<ThreadDMContext> s = new LinkedHashSet<ThreadDMContext>();
		for (String id : ids)
			s.add(cpu.get(id));
		return s;
	}

	@Test
	void groupsCpusAndLoadsTheAutoloadGroupsProgram() throws Exception {
		// The project may already exist in the workspace, so it is created only when missing, then
		// opened.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("grp");
		if (!project.exists())
			project.create(null);
		project.open(null);
		Path root = project.getLocation().toFile().toPath();
		Files.writeString(root.resolve("project.properties"), "isa=CortexM33\n");
		// The program is written at Debug/grp.out, the place this project's program is taken from
		// when a group member is loaded.
		File artifact = TestFiles.program(root, "Debug/grp.out", "section .text code 0 0x1000 4 00bf00bf", "entry 0x1000");
		File ccxml = TestFiles.ccxml(dir, "groups.ccxml", "connections/Sim_Connection.xml", "M0:CortexM33",
				"M1:CortexM33", "M2:CortexM33", "PMU:PMU:nonDebug");
		ILaunchConfigurationWorkingCopy wc = Example.createConfiguration("groups", ccxml).getWorkingCopy();
		CCSLaunchConfigWorkingCopy ccs = new CCSLaunchConfigWorkingCopy(wc);
		// M0 is bound to the project and is the only member of Group 1, so later members of Group
		// 1 take M0's project and program.
		CPUWrapper m0 = CPUWrapper.find("Board0/M0", CPUWrapper.newCPUWrappers(ccxml.getPath(), false));
		ccs.setProject(project, m0, null);
		ccs.setGroupInfo(new GroupInfo("Group 1", new ICPUInfo[] { m0 }, false));
		start(wc.doSave());
		try {
			ApplicationDMContext appContext = app.getApplcationDMContext();
			ContainerXDMContext group1 = appContext.getContainer("Group 1");
			assertEquals("[M1, M2, Group 1[M0]]", tree(appContext));
			// Group 1 already exists, so the next free name is Group 2.
			assertEquals("Group 2", app.generateUniqueGroupName());

			ContainerXDMContext[] group2 = new ContainerXDMContext[1];
			// The one-element array carries the group made inside the lambda out to later actions.
			assertEquals(List.of("ExecutionContextStartedEvent Group 2"), run(a -> group2[0] = a.newGroup("Group 2")));
			assertEquals("Group 3", app.generateUniqueGroupName());
			assertEquals(List.of("ContainerContentChangedEvent " + appContext.getId()),
					run(a -> a.moveToGroup(group2[0], set("M1"))));
			assertEquals("[M2, Group 1[M0], Group 2[M1]]", tree(appContext));

			// Only ungrouped threads join; in an autoload group they get the first member's project and program.
			assertEquals(List.of(), run(a -> a.addToGroup(new ThreadDMContext[] { cpu.get("M1") }, group1)));
			run(a -> a.addToGroup(new ThreadDMContext[] { cpu.get("M2") }, group1));
			// Joining loads the program onto M2 asynchronously, so the test polls for up to 10
			// seconds until Group 1 holds two threads.
			for (long end = System.currentTimeMillis() + 10000; group1.getThreads().length < 2
					&& System.currentTimeMillis() < end;)
				Thread.sleep(20);
			assertEquals("[Group 1[M0, M2], Group 2[M1]]", tree(appContext));
			// An empty action collects the content-changed event the asynchronous join dispatched
			// after the previous run returned.
			assertEquals(List.of("ContainerContentChangedEvent " + appContext.getId()), run(a -> {
			}));
			// One symbol file on M2 shows that the program was loaded, and the launch
			// configuration now binds M2 to the project.
			assertEquals(1, cpu.get("M2").getModulesDMContext().getNumSymbolFiles());
			CCSLaunchConfig config = new CCSLaunchConfig(launch.getLaunchConfiguration());
			assertEquals(project, config.getProject(cpu.get("M2").getCPUWrapper()));

			// Back to the default parent: out of the autoload group's project and synchronous group.
			assertEquals(List.of("ContainerContentChangedEvent " + appContext.getId()), run(a -> a.ungroup(set("M2"))));
			// Reading the launch configuration again shows that M2's project binding was cleared.
			assertNull(new CCSLaunchConfig(launch.getLaunchConfiguration()).getProject(cpu.get("M2").getCPUWrapper()));
			// The emptied group is removed.
			assertEquals(List.of("ExecutionContextTerminatedEvent Group 2", "ContainerContentChangedEvent " + appContext.getId()),
					run(a -> a.ungroup(set("M1"))));
			assertEquals("[M1, M2, Group 1[M0]]", tree(appContext));
			// With Group 2 removed, its name is free again.
			assertEquals("Group 2", app.generateUniqueGroupName());

			// Rejoining, a failed load goes to the UI delegate and the thread stays where it was.
			assertTrue(artifact.delete());
			HeadlessUIDelegate.lastError = null;
			run(a -> a.addToGroup(new ThreadDMContext[] { cpu.get("M2") }, group1));
			// The failure is reported asynchronously, so the test polls for up to 10 seconds for
			// the headless UI delegate to record it.
			for (long end = System.currentTimeMillis() + 10000; HeadlessUIDelegate.lastError == null
					&& System.currentTimeMillis() < end;)
				Thread.sleep(20);
			assertTrue(HeadlessUIDelegate.lastError.startsWith(CCSDebugMessages.LoadProgramHandler_error_dialog_title + ": "),
					HeadlessUIDelegate.lastError);
			// M2 stays ungrouped after the failed load.
			assertEquals("[M1, M2, Group 1[M0]]", tree(appContext));
		} finally {
			// Runs even when an assertion fails, so the session does not outlive the test.
			launch.terminate();
		}
	}

	@Test
	void hidesAndShowsCores() throws Exception {
		// Two debuggable CortexM33 cores and one non-debug PMU.
		File ccxml = TestFiles.ccxml(dir, "show.ccxml", "connections/Sim_Connection.xml", "M0:CortexM33", "M1:CortexM33",
				"PMU:PMU:nonDebug");
		start(Example.createConfiguration("show", ccxml));
		try {
			ApplicationDMContext appContext = app.getApplcationDMContext();
			ThreadDMContext m0 = cpu.get("M0"), m1 = cpu.get("M1"), pmu = cpu.get("PMU");
			// The PMU is not in the visible tree, yet it is counted among the three thread
			// contexts; only M0 and M1 count as visible and debuggable, so there is no single
			// visible thread.
			assertEquals("[M0, M1]", tree(appContext));
			assertEquals(3, appContext.getThreadContextCount());
			assertEquals(2, appContext.getVisibleAndDebuggableThreadContextCount());
			assertNull(appContext.getTheOnlyVisibleThread());

			// Each hidden core yields a terminated event and then a hidden event, in the set's
			// order, and hiding an already hidden M1 sends nothing.
			assertEquals(List.of("ThreadTerminatedEvent M1", "DSTaskHiddenEvent M1", "ThreadTerminatedEvent PMU",
					"DSTaskHiddenEvent PMU"), run(a -> a.hideThreadDMContexts(set("M1", "PMU"))));
			assertEquals(List.of(), run(a -> a.hideThreadDMContexts(set("M1"))));
			assertEquals("[M0]", tree(appContext));
			// With M1 and the PMU hidden, M0 is the only thread context counted and so the only
			// visible thread.
			assertEquals(1, appContext.getThreadContextCount());
			assertEquals(1, appContext.getVisibleAndDebuggableThreadContextCount());
			assertSame(m0, appContext.getTheOnlyVisibleThread());
			assertEquals(List.of(m0), Arrays.asList(Example.<ThreadDMContext[]>query(launch, app::getVisibleThreads)));

			// Showing a hidden non-debug core shows its hidden group too.
			assertEquals(List.of("ThreadStartedEvent M1", "DSTaskDisplayedEvent M1", "ThreadStartedEvent PMU",
					"DSTaskDisplayedEvent PMU"), run(ApplicationService::showAllThreadDMContexts));
			// The PMU comes back inside the Non Debuggable Devices group rather than at the top
			// level.
			assertEquals("[M0, M1, Non Debuggable Devices[PMU]]", tree(appContext));
			assertEquals(3, appContext.getThreadContextCount());
			assertEquals(2, appContext.getVisibleAndDebuggableThreadContextCount());
			assertNull(appContext.getTheOnlyVisibleThread());
		} finally {
			launch.terminate();
		}
	}
}
