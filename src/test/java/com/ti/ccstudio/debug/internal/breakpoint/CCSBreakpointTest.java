/*
 * Tests CCSBreakpoint, a marker-backed breakpoint with source-line, symbol, address and typed
 * address-with-symbol constructors. The boot step creates a workspace project holding an empty
 * main.c so source breakpoints resolve to a real IFile. The tests check that creating a breakpoint
 * is one workspace operation, which resource and attributes its marker gets, registration with the
 * Eclipse breakpoint manager and rebuilding from stored markers, cloning onto a symbol's file, and
 * the static readers of raw attribute maps.
 */
package com.ti.ccstudio.debug.internal.breakpoint;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.internal.core.BreakpointManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.internal.core.Address;
import com.ti.ccstudio.debug.internal.core.SymbolInfo;

public class CCSBreakpointTest {
	/**
	 * Set once in boot and used by both workspace tests.
	 */
	private static IFile file;

	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("bpCreate");
		project.create(null);
		project.open(null);
		file = project.getFile("main.c");
		// Created with zero bytes; only its location matters to the breakpoints.
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
	}

	@Test
	public void eachKindMakesOneMarkerThatTheManagerRegistersAndRebuilds() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		List<IMarkerDelta[]> events = new ArrayList<>();
		// Collects the CCSBreakpoint marker deltas of each resource-change event, so a count of
		// one shows the marker's creation and attribute writes came as a single operation.
		IResourceChangeListener listener = e -> events.add(e.findMarkerDeltas(CCSBreakpoint.MarkerType, true));
		workspace.addResourceChangeListener(listener);
		String path = file.getLocation().toOSString();
		CCSBreakpoint source, symbolic, address, typed;
		try {
			source = new CCSBreakpoint(path, 12, true);
		} finally {
			workspace.removeResourceChangeListener(listener);
		}
		assertEquals(1, events.size(), "one workspace operation");
		assertEquals("main.c, line 12", events.get(0)[0].getAttribute(IMarker.MESSAGE));
		symbolic = new CCSBreakpoint("bpCreateFn", false);
		address = new CCSBreakpoint(BigInteger.valueOf(0x1f00), 16, 1, true);
		typed = new CCSBreakpoint(3, new Address(BigInteger.TEN, 32, 0), new SymbolInfo("bpCreateT", null, 4), true);

		assertEquals(file, source.getMarker().getResource());
		assertEquals(path, source.getMarker().getAttribute(IMarker.LOCATION));
		// A symbolic breakpoint has no file, so its marker sits on the workspace root.
		assertEquals(workspace.getRoot(), symbolic.getMarker().getResource());
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		CCSBreakpoint[] all = { source, symbolic, address, typed };
		manager.addBreakpoints(all);
		assertTrue(List.of(manager.getBreakpoints(CCSDebugPlugin.ID_CCS_DEBUG_MODEL)).containsAll(List.of(all)));

		// Type codes seen here: source 2, symbolic 3, address 1, and the typed constructor given 3
		// keeps 3.
		assertEquals(List.of(2, 3, 1, 3), List.of(source.getType(), symbolic.getType(), address.getType(), typed.getType()));
		assertEquals(new Address(BigInteger.valueOf(0x1f00), 16, 1), address.getAddress());
		assertEquals(12, source.getSymbolInfo().getLineNumber());
		assertEquals("bpCreateT", typed.getSymbolInfo().getName());
		assertTrue(source.isEnabled() && !symbolic.isEnabled() && !source.isHardware());
		// isHardware reads the marker attribute, so a direct write to the marker is seen at once.
		source.getMarker().setAttribute(CCSBreakpoint.ATTR_HARDWARE, true);
		assertTrue(source.isHardware());

		// A second BreakpointManager builds its breakpoints from the stored markers, yielding a
		// new CCSBreakpoint object with the same address and model id.
		BreakpointManager restarted = new BreakpointManager(); // reads the persisted markers, as at the next start
		try {
			IBreakpoint rebuilt = restarted.getBreakpoint(typed.getMarker());
			assertNotSame(typed, rebuilt);
			assertEquals(new Address(BigInteger.TEN, 32, 0), ((CCSBreakpoint) rebuilt).getAddress());
			assertEquals(CCSDebugPlugin.ID_CCS_DEBUG_MODEL, rebuilt.getModelIdentifier());
		} finally {
			// The second manager is shut down and all four breakpoints are removed with their
			// markers even if an assertion fails, so nothing leaks into other tests.
			restarted.shutdown();
			manager.removeBreakpoints(all, true);
		}
	}

	@Test
	public void cloneMovesAWorkspaceBreakpointToTheSymbolsFile() throws Exception {
		CCSBreakpoint bp = new CCSBreakpoint(BigInteger.ONE, 32, 0, true);
		BreakpointTargetData data = new BreakpointTargetData();
		bp.setData(data);
		// The clone takes the file path from the SymbolInfo and puts its marker on that file
		// instead of the workspace root, with the same attributes and the same target data object.
		CCSBreakpoint clone = bp.clone(new SymbolInfo(null, file.getLocation().toOSString(), 3));
		assertEquals(file, clone.getMarker().getResource());
		assertEquals(bp.getMarker().getAttributes(), clone.getMarker().getAttributes());
		assertSame(data, clone.getData());
		// Both are deleted because the clone has its own marker.
		bp.delete();
		clone.delete();
	}

	@Test
	public void attributeMapRules() {
		Map<String, Object> attrs = new HashMap<>();
		// An empty map reads as type 0, disabled and software.
		assertTrue(CCSBreakpoint.getType(attrs) == 0 && !CCSBreakpoint.isEnabled(attrs) && !CCSBreakpoint.isHardware(attrs));
		attrs.put(CCSBreakpoint.ATTR_ADDRESS, 0x1f00);
		// An address needs address, page and bit size together; the address alone yields null.
		assertNull(CCSBreakpoint.getAddress(attrs), "no page and bit size");
		attrs.put(CCSBreakpoint.ATTR_ADDRESS_PAGE, 2);
		attrs.put(CCSBreakpoint.ATTR_ADDRESS_BITSIZE, 16);
		assertEquals(new Address(BigInteger.valueOf(0x1f00), 16, 2), CCSBreakpoint.getAddress(attrs));
		attrs.put(CCSBreakpoint.ATTR_FILE_PATH, "a.c");
		attrs.put(IMarker.LINE_NUMBER, 6);
		assertNull(CCSBreakpoint.getSymbolInfo(attrs, false), "no line");
		assertEquals(6, CCSBreakpoint.getSymbolInfo(attrs, true).getLineNumber());
	}
}
