/*
 * Tests BreakpointUtils: finding registered breakpoints by source line, symbol or address; a
 * static apply-to-all-threads setting; evaluating expressions and moving breakpoint markers inside
 * a launched simulated session; thread filters; and pure string parsing. The session test writes a
 * program description and a target config with TestFiles, launches through Example, and terminates
 * in finally, because the second launch later in the test cannot start while a session is in
 * progress.
 */
package com.ti.ccstudio.debug.internal.breakpoint.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.SafeRunnable;
import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.dsf.extensions.model.ISymbolInfo;
import com.ti.ccstudio.debug.example.Example;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.internal.Pair;
import com.ti.ccstudio.debug.internal.breakpoint.BreakpointTargetData;
import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.internal.core.Address;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.SimBreakpoint;

public class BreakpointUtilsTest {
	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
	}

	@Test
	public void findsBreakpointsByLocationAndKeepsThePreference() throws Exception {
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		CCSBreakpoint[] bps = { new CCSBreakpoint("/find/src/a.c", 7, true), new CCSBreakpoint("findFn", true),
				new CCSBreakpoint(BigInteger.valueOf(0xf1d0), 32, 1, true) };
		// Lookups only see breakpoints registered with the manager; removal in finally also
		// deletes their markers.
		manager.addBreakpoints(bps);
		try {
			// Paths are normalized before comparison, so "/find/./src//a.c" matches
			// "/find/src/a.c"; the line must match too.
			assertArrayEquals(new IBreakpoint[] { bps[0] }, BreakpointUtils.isSourceLineBreakpointExist("/find/./src//a.c", 7));
			assertEquals(0, BreakpointUtils.isSourceLineBreakpointExist("/find/src/a.c", 8).length);
			assertArrayEquals(new IBreakpoint[] { bps[1] }, BreakpointUtils.isSymbolicBreakpointExist("findFn"));
			assertArrayEquals(new IBreakpoint[] { bps[2] },
					BreakpointUtils.isAddressBreakpointExist(new Address(BigInteger.valueOf(0xf1d0), 32, 1)));
			// The same offset on page 0 instead of page 1 finds nothing.
			assertEquals(0, BreakpointUtils.isAddressBreakpointExist(new Address(BigInteger.valueOf(0xf1d0), 32, 0)).length);
		} finally {
			manager.removeBreakpoints(bps, true);
		}
		// Global setting; it is left false at the end of the test.
		BreakpointUtils.setApplyToAllThreads(true);
		assertTrue(BreakpointUtils.isApplyToAllThreads());
		BreakpointUtils.setApplyToAllThreads(false);
		assertFalse(BreakpointUtils.isApplyToAllThreads());
	}

	@Test
	public void resolvesBreakpointsAndEvaluatesInALaunchedSession() throws Exception {
		Path dir = Files.createTempDirectory("bpSession");
		String main = dir.resolve("src/main.c").toString();
		TestFiles.program(dir, "CPU_0.txt", "section .text code 0 0x1000 16", "file " + dir + " src/main.c",
				"function main 0x1000 0x1008 src/main.c 10", "function blink 0x1008 0x1010 src/main.c 20",
				"line 0x1004 src/main.c 12", "global counter 0 0x2000 4");
		CCSLaunch launch = Example.launch(Example.createConfiguration("bpSession",
				TestFiles.ccxml(dir, "board.ccxml", "conn.xml", "CPU_0:CortexM")), "debug");
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		CCSBreakpoint source = new CCSBreakpoint(main, 12, true), symbolic = new CCSBreakpoint("blink", true);
		try {
			ThreadDMContext[] threads = Example.query(launch, Example.service(launch)::getCpuBeingDebugged);
			ThreadDMContext thread = threads[0];
			// With a session active, counter resolves in the current frame to address 0x2000; an
			// unknown name yields null rather than throwing.
			ILValue counter = BreakpointUtils.evaluateExpression("counter"); // in the frame
			assertEquals(0x2000, counter.getLocation().getRawMemoryRange().getAddress2().intValue());
			assertNull(BreakpointUtils.evaluateExpression("nothing"));

			manager.addBreakpoints(new IBreakpoint[] { source, symbolic });
			// Does nothing; only its result field is read, which stays null when a breakpoint is
			// updated in place and holds the replacement when it is moved.
			SafeRunnable callback = new SafeRunnable() {
				protected void safeRun() {
				}
			};
			BreakpointUtils.updateMarkerLocation(source, new SimBreakpoint(thread.getTask(), main + ", line 12"), thread, callback);
			assertEquals("main.c, line 12 (0x1004)", source.getMarker().getAttribute(IMarker.MESSAGE));
			assertEquals("main", source.getSymbolInfo().getName());
			assertNull(callback.result, "same place: updated in place");

			BreakpointUtils.updateMarkerLocation(symbolic, new SimBreakpoint(thread.getTask(), "blink"), thread, callback);
			CCSBreakpoint moved = (CCSBreakpoint) callback.result;
			assertFalse(symbolic.getMarker().exists());
			assertSame(moved, manager.getBreakpoint(moved.getMarker()));
			assertSymbol("blink", main, 20, moved.getSymbolInfo());
			assertEquals(new Address(BigInteger.valueOf(0x1008), 32, 0), moved.getAddress());
			BreakpointTargetData data = (BreakpointTargetData) moved.getData();
			assertTrue(data.isTrackedOn(thread.getId()) && !data.pendingMarkerUpdate, "the replacement stays tracked on the thread");
			manager.removeBreakpoint(moved, true);

			// Threads stay only when the path belongs to their program, so a path elsewhere leaves
			// none; filterThreadInSet keeps those found in the second array.
			assertArrayEquals(threads, BreakpointUtils.filterThreadForLocation(threads, main));
			assertEquals(0, BreakpointUtils.filterThreadForLocation(threads, "/elsewhere/main.c").length);
			assertArrayEquals(threads, BreakpointUtils.filterThreadInSet(threads, threads));
			assertEquals(0, BreakpointUtils.filterThreadInSet(threads, new ThreadDMContext[0]).length);
		} finally {
			manager.removeBreakpoint(source, true);
			launch.terminate();
		}
		// After terminate no session is active, so evaluation yields null.
		assertNull(BreakpointUtils.evaluateExpression("counter"), "no active session");
		// A launch whose only core is non-debug: a plain constant still evaluates, to 16.
		launch = Example.launch(Example.createConfiguration("bpNoRunControl",
				TestFiles.ccxml(dir, "dap.ccxml", "conn.xml", "DAP_0:CS_DAP:nonDebug")), "debug");
		try {
			assertEquals(16, BreakpointUtils.evaluateExpression("0x10").getValue().getDspValue().toLong(), "in the thread");
		} finally {
			launch.terminate();
		}
	}

	@Test
	public void parsingRules() {
		assertEquals(BigInteger.valueOf(31), BreakpointUtils.convertToInteger("0x1f"));
		assertEquals(BigInteger.valueOf(-31), BreakpointUtils.convertToInteger("-31"));
		// Only lowercase "0x" with hex digits, or decimal with an optional minus, is numeric;
		// uppercase "0X", bare "0x", empty, non-digit text and null are rejected by both methods.
		for (String bad : new String[] { "0X1F", "0x", "", "1f", "main.c:12", null }) {
			assertFalse(BreakpointUtils.isNumeric(bad), bad);
			assertNull(BreakpointUtils.convertToInteger(bad), bad);
		}
		// A source location is "file, line N": a trailing space is allowed, while a trailing
		// non-digit, an empty file name or the "file:line" form gives null.
		assertEquals(new Pair<>("main.c", 42), BreakpointUtils.isSourceLocation("main.c, line 42 "));
		assertNull(BreakpointUtils.isSourceLocation("main.c, line 42x"));
		assertNull(BreakpointUtils.isSourceLocation(", line 4"));
		assertNull(BreakpointUtils.isSourceLocation("main.c:12"));
		// ":::" splits a symbol name from a "file, line" part; with no line part only the name is
		// kept, and a leading ":::" leaves the whole text as the name.
		assertSymbol("f", "a.asm", 100, BreakpointUtils.parseFormattedExpression("f:::a.asm, line 100"));
		assertSymbol(null, "a.asm", 100, BreakpointUtils.parseFormattedExpression("a.asm, line 100"));
		assertSymbol("f", null, null, BreakpointUtils.parseFormattedExpression("f:::a.asm"));
		assertSymbol(":::f", null, null, BreakpointUtils.parseFormattedExpression(":::f"));
		// Double quotes become "#quote#" when serializing and turn back when reading.
		assertEquals("a#quote#b", BreakpointUtils.processSerializationString("a\"b", true));
		assertEquals("a\"b", BreakpointUtils.processSerializationString("a#quote#b", false));
		// The first argument is checked against the rest; with nothing else given the answer is
		// false.
		assertTrue(BreakpointUtils.belongsTo(2, 1, 2, 3));
		assertFalse(BreakpointUtils.belongsTo(2));
	}

	private static void assertSymbol(String name, String file, Integer line, ISymbolInfo info) {
		// Compares the three fields as one list so a failure shows all of them.
		assertEquals(Arrays.asList(name, file, line), Arrays.asList(info.getName(), info.getFilePath(), info.getLineNumber()));
	}

	@Test
	public void debugMessages() throws Exception {
		Map<String, Object> attrs = new HashMap<>(Map.of(CCSBreakpoint.ATTR_ADDRESS, "0x10", CCSBreakpoint.ATTR_ADDRESS_PAGE, 0,
				CCSBreakpoint.ATTR_ADDRESS_BITSIZE, 32, CCSBreakpoint.ATTR_SYMBOL_NAME, "f", CCSBreakpoint.ATTR_TYPE, 1));
		// Type 1 gives a leading space, the address, then the symbol in parentheses; type 3 puts
		// the symbol first; 0 gives the unknown-location text and 4 the failure text.
		assertEquals(" 0x10 (f)", BreakpointUtils.getDebugMessage(attrs, false));
		attrs.put(CCSBreakpoint.ATTR_TYPE, 3);
		assertEquals("f (0x10)", BreakpointUtils.getDebugMessage(attrs, false));
		attrs.put(CCSBreakpoint.ATTR_TYPE, 0);
		assertEquals("Unknown location", BreakpointUtils.getDebugMessage(attrs, false));
		attrs.put(CCSBreakpoint.ATTR_TYPE, 4);
		assertEquals("Failed to retrieve marker info", BreakpointUtils.getDebugMessage(attrs, false));
	}
}
