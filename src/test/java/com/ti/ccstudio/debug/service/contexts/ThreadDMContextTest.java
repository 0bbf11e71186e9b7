/*
 * Tests ThreadDMContext, the per-CPU context from the session's visible threads, on a simulated
 * target that Host.boot and TestFiles set up. boot writes two small program files once into a temp
 * directory. Each test builds a .ccxml with config and starts it with launch, which keeps the
 * CCSLaunch in a static field; terminate ends it after every test. Requests that take a
 * RequestMonitor go through run, which hands back their IStatus, so failures are asserted as
 * status codes and messages rather than exceptions. Program loads also leave MRU records, in
 * MRUProgramsList and in the launch configuration, and the tests read both back.
 */
package com.ti.ccstudio.debug.service.contexts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.example.Example;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.internal.MRUProgramsList;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.service.events.StateChangedEvent;

/** Programs, symbols and target control of the CPUs of a launched session, as the UI drives them. */
public class ThreadDMContextTest {
	/**
	 * Temp directory shared by every test; it holds the program files and each test's .ccxml.
	 */
	private static Path dir;
	/**
	 * Absolute paths; MRU records are compared against these exact strings.
	 */
	private static String progA, progB;
	/**
	 * The running test's launch; static because the static launch helper sets it and terminate
	 * clears it.
	 */
	private static CCSLaunch launch;

	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
		dir = Files.createTempDirectory("threads");
		// progA has start at 0x100, main at 0x104 and entry 0x100; progB has only helper at 0x100,
		// so a symbol lookup at 0x100 tells the two files apart.
		progA = TestFiles.program(dir, "a.out", "section .text code 0 0x100 8 0102030405060708", "file /src a.c",
				"function start 0x100 0x104 a.c 2", "function main 0x104 0x108 a.c 5", "entry 0x100").getPath();
		progB = TestFiles.program(dir, "b.out", "section .text code 0 0x100 4 0a0b0c0d", "file /src b.c",
				"function helper 0x100 0x104 b.c 1").getPath();
	}

	@AfterEach
	void terminate() throws Exception {
		// Stays null when a test never launches or when Example.launch throws, as in the unpowered
		// case.
		if (launch != null)
			launch.terminate();
		launch = null;
	}

	/** A .ccxml of the cpus ("id:isa[:nonDebug]"); "id=name=value" entries give a CPU a device property. */
	private static ILaunchConfiguration config(String name, String... cpus) throws Exception {
		// Entries containing '=' are device properties, not CPUs, so they are kept out of the
		// generated .ccxml and patched in afterwards.
		List<String> plain = new ArrayList<String>(), props = new ArrayList<String>();
		for (String c : cpus)
			(c.contains("=") ? props : plain).add(c);
		File ccxml = TestFiles.ccxml(dir, name + ".ccxml", "connections/Sim.xml", plain.toArray(new String[0]));
		String xml = Files.readString(ccxml.toPath());
		for (String p : props) {
			// "C28_0=memoryPages=Program:22 Data:16 IO:16:hidden" gives f = [C28_0, memoryPages,
			// Program:22 Data:16 IO:16:hidden]; a value must not contain '=' because only f[2] is
			// used.
			String[] f = p.split("=");
			// Turns the CPU's self-closing element into an open one that contains the property;
			// once it is no longer self-closing it won't match again, so each CPU takes at most
			// one property.
			xml = xml.replaceFirst("(<cpu id=\"" + f[0] + "\"[^>]*)/>",
					"$1><property name=\"" + f[1] + "\" value=\"" + f[2] + "\"/></cpu>");
		}
		// The file must be rewritten before createConfiguration so the configuration points at the
		// patched XML.
		Files.writeString(ccxml.toPath(), xml);
		return Example.createConfiguration(name, ccxml);
	}

	private static ThreadDMContext[] launch(ILaunchConfiguration config) throws Exception {
		launch = Example.launch(config, "debug");
		// Tests index the result in the order the CPUs were passed to config.
		return Example.<ThreadDMContext[]>query(launch, Example.service(launch)::getVisibleThreads);
	}

	/** Runs a request on the session executor and returns its status. */
	private static IStatus run(Consumer<RequestMonitor> request) throws Exception {
		// The inner monitor runs handleCompleted on whichever thread completes the request and
		// passes its status on as data, so an error status comes back as a value. setData must
		// come before done.
		return Example.<IStatus>query(launch, rm -> request.accept(new RequestMonitor(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				rm.setData(getStatus());
				rm.done();
			}
		}));
	}

	private static String symbolAt(ThreadDMContext t, long address) {
		// Asks for the symbols in [address, address + 1) and takes the first one's name, or null
		// when there are none.
		var list = t.getSymbols(BigInteger.valueOf(address), BigInteger.valueOf(address + 1), 0);
		return list.getCount() == 0 ? null : list.getItem(0).getName();
	}

	private static int files(ThreadDMContext t) {
		return t.getModulesDMContext().getNumSymbolFiles();
	}

	@Test
	void loadsProgramsAndSymbolsAndRecordsThem() throws Exception {
		// Before any load, nothing can be reloaded or removed, yet reloadProgram still completes
		// OK and leaves zero files.
		ThreadDMContext t = launch(config("symbols", "C28_0:C2800"))[0];
		assertFalse(t.canReloadProgram() || t.canRemoveAllSymbols());
		assertTrue(run(t::reloadProgram).isOK());
		assertEquals(0, files(t));

		// A program load records the path as this CPU's MRU program in the launch configuration
		// and as a non-symbol MRU entry.
		assertTrue(run(rm -> t.loadProgram(progA, rm)).isOK());
		assertEquals(1, files(t));
		assertEquals(progA, new CCSLaunchConfig(launch.getLaunchConfiguration()).getMRUProgram(t.getId()));
		assertTrue(t.canReloadProgram() && t.canRemoveAllSymbols() && t.canVerifyProgram() && t.canLoadProgram());
		assertFalse(MRUProgramsList.instance().get(progA, t.getId()).isSymbol());
		assertTrue(run(rm -> t.verifyProgram(progA, rm)).isOK());

		// An offset of 0x10 shifts main from 0x104 to 0x114.
		assertTrue(run(rm -> t.loadSymbol(progA, BigInteger.valueOf(0x10), BigInteger.ZERO, rm)).isOK());
		assertEquals("main", symbolAt(t, 0x114));
		// addSymbol keeps progA loaded, so there are two files; helper sits at 0x100 because of
		// the zero offset.
		assertTrue(run(rm -> t.addSymbol(progB, BigInteger.ZERO, BigInteger.ZERO, rm)).isOK());
		assertEquals(2, files(t));
		assertEquals("helper", symbolAt(t, 0x100));
		// Removing one path removes only that file's symbols.
		assertTrue(run(rm -> t.removeSymbols(progB, rm)).isOK());
		assertEquals(1, files(t));
		assertTrue(run(t::removeAllSymbols).isOK());
		assertFalse(t.canRemoveAllSymbols());

		// The MRU entry of this CPU for the path is the symbol load: its symbols come back at their offset.
		assertTrue(run(rm -> t.reloadProgramOrSymbols(progA, rm)).isOK());
		assertEquals("main", symbolAt(t, 0x114));
		assertTrue(MRUProgramsList.instance().get(progA, t.getId()).isAdded());
		// reloadProgram goes back to the program load, which has no offset, so main is at 0x104
		// again.
		assertTrue(run(t::reloadProgram).isOK());
		assertEquals("main", symbolAt(t, 0x104));
	}

	@Test
	void badFilesFailWithTheEnginesText() throws Exception {
		ThreadDMContext t = launch(config("bad", "C28_0:C2800"))[0];
		String missing = dir.resolve("missing.out").toString();
		String bad = TestFiles.program(dir, "bad.out", "function main 0x100 0x104 x.c 1").getPath();
		// Each of the four requests reports an unreadable file with the same code and text.
		List<Consumer<RequestMonitor>> requests = List.of(rm -> t.loadProgram(missing, rm),
				rm -> t.loadSymbol(missing, BigInteger.ONE, BigInteger.ZERO, rm),
				rm -> t.addSymbol(missing, BigInteger.ZERO, BigInteger.ZERO, rm), rm -> t.verifyProgram(missing, rm));
		for (Consumer<RequestMonitor> request : requests) {
			IStatus status = run(request);
			assertEquals(CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM, status.getCode());
			assertEquals("Cannot read program file " + missing, status.getMessage());
		}
		assertEquals(bad + ":1: bad line: function main 0x100 0x104 x.c 1", run(rm -> t.loadProgram(bad, rm)).getMessage());
		// Even a failed load is put first in the MRU list of out files.
		assertEquals(bad, MRUProgramsList.instance().mruOutFiles.get(0).getPath());
		assertTrue(run(rm -> t.loadProgram(progB, rm)).isOK());
		// Memory now holds progB's bytes, which differ from progA's at 0x100, where both sections
		// start.
		IStatus mismatch = run(rm -> t.verifyProgram(progA, rm));
		assertEquals(CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM, mismatch.getCode());
		assertTrue(mismatch.getMessage().startsWith("Verification failed at 0x100"));
		// Removing symbols of a file that isn't loaded fails with the load-program code.
		assertEquals(CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM, run(rm -> t.removeSymbols(progA, rm)).getCode());
	}

	@Test
	void controlsTheTarget() throws Exception {
		// PMU_0 is non-debug. The property gives C28_0 three memory pages: Program 22-bit, Data
		// 16-bit and IO 16-bit hidden.
		ThreadDMContext[] ts = launch(config("control", "C28_0:C2800", "MSP430_0:MSP430", "PMU_0:PMU:nonDebug",
				"C28_0=memoryPages=Program:22 Data:16 IO:16:hidden"));
		ThreadDMContext t = ts[0], msp = ts[1], pmu = ts[2];
		// canConnect answers through a request monitor, so it goes through query.
		assertTrue(Example.<Boolean>query(launch, t::canConnect));
		assertTrue(run(t::connect).isOK());
		assertTrue(t.getFullExecutionDMContext().isConnected());
		// A non-debug CPU gets the non-debug execution context and no full execution context.
		assertTrue(pmu.getExecutionDMContext() instanceof ICCSNonDebugExecutionDMContext);
		assertNull(pmu.getFullExecutionDMContext());

		// With no program loaded, runToMain fails with code 10004.
		IStatus noMain = run(t::runToMain);
		assertEquals(10004, noMain.getCode());
		assertEquals("No function main in the loaded symbols", noMain.getMessage());
		assertTrue(run(rm -> t.loadProgram(progA, rm)).isOK());
		assertTrue(run(t::runToMain).isOK());
		// After runToMain the PC is at main, 0x104 in progA.
		assertTrue(t.getTask().createDisAsmManager().isAddressAtPC(() -> BigInteger.valueOf(0x104)));
		assertTrue(run(t::restoreDebugState).isOK());

		// Pages keep the property's order, so index 1 is Data and index 2 is IO, the only hidden
		// one.
		assertArrayEquals(new String[] { "Program", "Data", "IO" }, t.getMemorySpaces());
		assertEquals(1, t.getMemoryPageIndex("Data"));
		assertEquals("IO", t.getMemoryPageName(2));
		assertTrue(t.isMemoryPageHidden(2) && !t.isMemoryPageHidden(1));
		// Page 1 is Data with 16 bits; index 3 is past the three pages and gives 0.
		assertEquals(16, t.addrSizeInBits((short) 1));
		assertEquals(0, t.addrSizeInBits((short) 3));

		// Only the MSP430 CPU offers the option; it starts enabled, and the toggle flips it.
		assertTrue(msp.isMsp430Emulator() && msp.isDisableInterruptsWhileSteppingEnabled());
		assertTrue(msp.isDisableInterruptsWhileStepping());
		msp.toggleDisableInterruptsWhileStepping();
		assertFalse(msp.isDisableInterruptsWhileStepping());
		assertFalse(t.isMsp430Emulator() || t.isDisableInterruptsWhileSteppingEnabled());
	}

	@Test
	void keepsTheProfileClockPerContextAndReappliesItOnConnect() throws Exception {
		// Keys have the form "Board0/<cpu id>_PROFILE_CLOCK_ENABLE"; this one is set before
		// launch, so CLK_0 starts enabled.
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.ti.ccstudio.debug");
		prefs.putBoolean("Board0/CLK_0_PROFILE_CLOCK_ENABLE", true);
		ThreadDMContext[] ts = launch(config("clock", "CLK_0:C2800", "CLK_1:C2800", "CLK_PMU:PMU:nonDebug"));
		assertTrue(ts[0].isProfileClockEnabled());
		assertFalse(ts[1].isProfileClockEnabled() || ts[1].isProfileClockVisible());

		ts[1].setProfileClockVisible(true);
		ts[1].setProfileClockEnable(true);
		// The setters write the same per-context preference keys, and only CLK_1's keys change.
		assertTrue(prefs.getBoolean("Board0/CLK_1_PROFILE_CLOCK_VISIBLE", false));
		assertTrue(prefs.getBoolean("Board0/CLK_1_PROFILE_CLOCK_ENABLE", false));
		assertTrue(ts[1].isProfileClockVisible() && ts[1].isProfileClockEnabled());
		// A non-debug CPU keeps its profile clock hidden even when asked to show it.
		ts[2].setProfileClockVisible(true);
		assertFalse(ts[2].isProfileClockVisible());
	}

	@Test
	void aNewSessionReadsTheMruProgramBackFromTheConfiguration() throws Exception {
		// Lets the configuration hold a variable path that resolves to dir.
		System.setProperty("ccs.test.programs", dir.toString());
		ILaunchConfigurationWorkingCopy wc = config("mru", "MRU_0:C2800", "MRU_1:C2800").getWorkingCopy();
		CCSLaunchConfig ccs = new CCSLaunchConfig(wc);
		// MRU_1 is configured with a.out through the variable, so the launch loads progA on it.
		wc.setAttribute(ccs.makeAttributeComposite("Board0/MRU_1", "com.ti.ccstudio.debug.debugModel.ATTR_PROGRAM"),
				"${system_property:ccs.test.programs}/a.out");
		ILaunchConfiguration config = wc.doSave();
		ThreadDMContext[] ts = launch(config);
		ThreadDMContext t = ts[0];
		// Loading progB on MRU_0 must leave MRU_1's entry alone.
		assertTrue(run(rm -> t.loadProgram(progB, rm)).isOK());
		// The configured program was loaded by the launch: its MRU entry keeps the variable.
		String mru1 = ccs.makeAttributeComposite("Board0/MRU_1", "com.ti.ccstudio.debug.debugModel.MRU_PROGRAM");
		assertEquals("${system_property:ccs.test.programs}/a.out", config.getAttribute(mru1, ""));
		// getMRUProgram resolves the variable to progA's path.
		assertEquals(progA, new CCSLaunchConfig(config).getMRUProgram("Board0/MRU_1"));

		// With a project bound and RELOAD_ASSOCIATED_PROGRAM on, loads leave the MRU program alone.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("mruProject");
		project.create(null);
		project.open(null);
		wc = config.getWorkingCopy();
		wc.setAttribute(ccs.makeAttributeComposite("Board0/MRU_1", "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT"), "mruProject");
		wc.doSave();
		IEclipsePreferences ui = InstanceScope.INSTANCE.getNode("com.ti.ccstudio.debug.ui");
		// The preference is removed in finally so it can't leak into other tests.
		ui.putBoolean("RELOAD_ASSOCIATED_PROGRAM", true);
		try {
			assertTrue(run(rm -> ts[1].loadProgram(progB, rm)).isOK());
			assertEquals("${system_property:ccs.test.programs}/a.out", config.getAttribute(mru1, ""));
		} finally {
			ui.remove("RELOAD_ASSOCIATED_PROGRAM");
		}
		// Ends this session so the same saved configuration can be launched again.
		terminate();

		ThreadDMContext t2 = launch(config)[0];
		assertEquals(0, files(t2));
		assertTrue(t2.canReloadProgram());
		// A fresh session has nothing loaded yet can reload from MRU_0's record, which is progB
		// from the load above, so helper is at 0x100.
		assertTrue(run(t2::reloadProgram).isOK());
		assertEquals("helper", symbolAt(t2, 0x100));
	}

	/** Records the state each StateChangedEvent shows for the non-debug CPU. */
	public static final class States {
		/**
		 * String.valueOf records a null extended state as "null".
		 */
		final List<String> seen = new ArrayList<String>();

		@DsfServiceEventHandler
		public void changed(StateChangedEvent e) {
			// Keeps only CPUs without execution control, which here is the non-debug PMU.
			if (!e.getDMContext().capableExecutionControl())
				seen.add(String.valueOf(e.getDMContext().getExecutionDMContext().getExtendedState()));
		}
	}

	@Test
	void nonDebugStateFollowsTheConnectionAndAFailedConnectFails() throws Exception {
		States states = new States();
		// An array so the lambda can change it; the listener is attached only to the first session
		// started after this point, which is this test's launch.
		boolean[] first = { true };
		DsfSession.addSessionStartedListener(s -> {
			if (first[0])
				s.addServiceEventListener(states, null);
			first[0] = false;
		});
		// Index 1 is ND_PMU, the second CPU passed.
		ThreadDMContext pmu = launch(config("nondebug", "ND_0:C2800", "ND_PMU:PMU:nonDebug"))[1];
		assertTrue(pmu.getExecutionDMContext().isConnected());
		pmu.getExecutionDMContext().fireModelUpdated();
		// An empty query runs after the work already queued on the session executor, so seen is
		// read after the events are handled.
		Example.query(launch, rm -> rm.done());
		// One Disconnected event comes first, then two events with no extended state.
		assertEquals(List.of("Disconnected", "null", "null"), states.seen);
		terminate();

		// The powered=false property makes the connect during launch fail, and the launch throws a
		// CoreException.
		CoreException e = assertThrows(CoreException.class,
				() -> launch(config("unpowered", "OFF_0:C2800", "OFF_0=powered=false")));
		assertTrue(e.getMessage().startsWith("DEBUGGER_TARGET_CONNECTION_FAILED"), e.getMessage());
	}
}
