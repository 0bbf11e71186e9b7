/*
 * Tests the debug plug-in's static helpers inside a booted host. It covers the trace options read
 * at start and the console output they filter, the status and CoreException builders, the search
 * through nested statuses, request failure, platform logging and message lookup. Host.boot runs
 * once for the class. The trace test restarts the plug-in bundle and sets the trace options back
 * to off in its finally block, so later tests print nothing.
 */
package com.ti.ccstudio.debug;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.ti.ccstudio.debug.example.HeadlessUIDelegate;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.internal.PerformanceTraceProbe;

public class CCSDebugPluginTest {
	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
	}

	private static String printed(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on so every println reaches the buffer before it is read; the finally block
		// puts the old stream back even when the action throws.
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	/** Sets trace options through the platform's DebugOptions and restarts the plug-in, which reads them at start. */
	private static void restartWithOptions(String... keyValues) throws Exception {
		Bundle bundle = CCSDebugPlugin.getDefault().getBundle();
		BundleContext context = bundle.getBundleContext();
		DebugOptions options = context.getService(context.getServiceReference(DebugOptions.class));
		// Debug mode is switched on so that the option values set below take effect.
		options.setDebugEnabled(true);
		// Arguments come as key, value pairs with keys relative to the plug-in id, so an odd count
		// throws ArrayIndexOutOfBoundsException when reading the last value.
		for (int i = 0; i < keyValues.length; i += 2) {
			options.setOption(CCSDebugPlugin.PLUGIN_ID + keyValues[i], keyValues[i + 1]);
		}
		bundle.stop();
		bundle.start();
	}

	@Test
	public void startReadsTraceOptionsAndFiltersOutput() throws Exception {
		restartWithOptions("/debug", "true", "/debug/modules", "true", "/debug/application", "yes",
				"/debug/performance_trace", "true");
		try {
			assertTrue(CCSDebugPlugin.DEBUG);
			assertTrue(CCSDebugPlugin.PERFORMANCE_TRACE);
			assertTrue(CCSDebugPlugin.debugComponent[IDebugFilter.MODULES.ordinal()]);
			assertFalse(CCSDebugPlugin.debugComponent[IDebugFilter.APPLICATION.ordinal()], "only \"true\" turns one on");
			// Each line is expected as the component name, a number in parentheses, then the text
			// and a line terminator; error lines add E: before the number.
			assertTrue(printed(() -> CCSDebugPlugin.debug("loaded", IDebugFilter.MODULES)).matches("MODULES: \\(\\d+\\) loaded\\R"));
			assertTrue(printed(() -> CCSDebugPlugin.error("failed", IDebugFilter.MODULES)).matches("MODULES: E: \\(\\d+\\) failed\\R"));
			assertEquals("", printed(() -> CCSDebugPlugin.debug("hidden", IDebugFilter.APPLICATION)));
			String probe = printed(() -> {
				PerformanceTraceProbe p = new PerformanceTraceProbe("load");
				p.addDetails("read");
				p.complete("done");
			});
			// The probe line joins its name, the added detail followed by a number, and the
			// completion text, then the elapsed milliseconds.
			assertTrue(probe.matches("PERFORMANCE_TRACE: \\(\\d+\\) \\d+ : load\\(read \\d+; done\\) completed in \\d+ ms\\R"), probe);
		} finally {
			// The application option is not reset here, since yes never turned it on.
			restartWithOptions("/debug", "false", "/debug/modules", "false", "/debug/performance_trace", "false");
		}
		assertFalse(CCSDebugPlugin.DEBUG);
		assertEquals("", printed(() -> CCSDebugPlugin.debug("off", IDebugFilter.MODULES)));
	}

	@Test
	public void statusHelpers() {
		CoreException existing = new CoreException(Status.error("x"));
		// A CoreException cause is handed back as is, not wrapped again.
		assertSame(existing, CCSDebugPlugin.createCoreException(IStatus.ERROR, CCSDebugPlugin.STATUS_ID_ERROR_LAUNCHING, "launch", existing));
		CoreException made = CCSDebugPlugin.createCoreException(IStatus.ERROR, CCSDebugPlugin.STATUS_ID_ERROR_LAUNCHING, "launch", new RuntimeException());
		assertEquals(CCSDebugPlugin.PLUGIN_ID, made.getStatus().getPlugin());
		assertEquals(CCSDebugPlugin.STATUS_ID_ERROR_LAUNCHING, made.getStatus().getCode());
		// Any other cause gives a new status with the plug-in id, the given code, and the message
		// prefixed with Internal error.
		assertEquals("Internal error: launch", made.getStatus().getMessage());

		IStatus first = CCSDebugPlugin.createStatus(IStatus.ERROR, CCSDebugPlugin.STATUS_ID_ERROR_TARGET_CONNECT, "connect", null);
		IStatus later = CCSDebugPlugin.createStatus(IStatus.ERROR, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM, "load", null);
		MultiStatus inner = new MultiStatus("other", 0, new IStatus[] { Status.error("o"), first }, "inner", null);
		MultiStatus outer = new MultiStatus("other", 0, new IStatus[] { inner, later }, "outer", null);
		// first sits inside inner, which comes before later in outer, so a depth-first walk
		// reaches it before the later plug-in status.
		assertSame(first, CCSDebugPlugin.findCCSStatus(outer), "depth-first");
		assertNull(CCSDebugPlugin.findCCSStatus(Status.error("o")));

		List<IStatus> seen = new ArrayList<>();
		// ImmediateExecutor runs completion on the calling thread, so seen is filled by the time
		// failRequest returns.
		RequestMonitor rm = new RequestMonitor(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				seen.add(getStatus());
			}
		};
		CCSDebugPlugin.failRequest(rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM, "no file");
		assertEquals(CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM, seen.get(0).getCode());
		assertEquals("no file", seen.get(0).getMessage());
	}

	@Test
	public void logWritesToThePlatformLog() {
		List<IStatus> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			// Three calls are made but only two entries are expected, so the empty message is
			// expected to log nothing.
			CCSDebugPlugin.log("");
			CCSDebugPlugin.logInfo("info");
			CCSDebugPlugin.log(new IStatus[] { Status.warning("w") }, "several");
		} finally {
			// The listener is removed in finally so it does not collect entries from other tests.
			Platform.removeLogListener(listener);
		}
		assertEquals(2, logged.size());
		assertEquals(IStatus.INFO, logged.get(0).getSeverity());
		assertEquals(CCSDebugPlugin.PLUGIN_ID, logged.get(0).getPlugin());
		assertEquals(IStatus.WARNING, logged.get(1).getSeverity());
	}

	@Test
	public void messagesAndUIDelegate() throws Exception {
		// Every public static String field must have been filled from the message bundle.
		for (Field f : CCSDebugMessages.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
				assertNotNull(f.get(null), f.getName());
			}
		}
		// An unknown key comes back as the key itself, with or without arguments.
		assertEquals("absent.key", CCSDebugMessages.getString("absent.key"));
		assertEquals("Internal error: x", CCSDebugMessages.getString("DebugPlugin_internalError", new Object[] { "x" }));
		assertEquals("absent.key", CCSDebugMessages.getString("absent.key", new Object[] { "x" }));
		assertTrue(CCSDebugPlugin.getDefault().getDebugUIDelegate() instanceof HeadlessUIDelegate);
	}
}
