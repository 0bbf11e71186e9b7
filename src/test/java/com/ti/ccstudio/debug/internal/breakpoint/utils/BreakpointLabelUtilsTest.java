/*
 * Tests BreakpointLabelUtils.getBreakpointText, which builds a breakpoint's display label from its
 * location, optional symbol, and a postfix for software or hardware and disabled state. The label
 * helper reads the text and then deletes the breakpoint, so each breakpoint passed to it is used
 * once. Cases cover each breakpoint type, qualified and short file names, an unset address, and a
 * marker message carrying an old postfix, brackets, or nothing.
 */
package com.ti.ccstudio.debug.internal.breakpoint.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import org.eclipse.core.resources.IMarker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.internal.core.Address;
import com.ti.ccstudio.debug.internal.core.SymbolInfo;

public class BreakpointLabelUtilsTest {
	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
	}

	/**
	 * Reads the text before deleting, since the label is built from the marker.
	 */
	private static String label(CCSBreakpoint bp, boolean qualified) throws Exception {
		String text = BreakpointLabelUtils.getBreakpointText(bp, qualified);
		bp.delete();
		return text;
	}

	@Test
	public void labelOfEachType() throws Exception {
		CCSBreakpoint source = new CCSBreakpoint("/p/src/main.c", 12, true);
		assertEquals("main.c, line 12 [S/W BP]", BreakpointLabelUtils.getBreakpointText(source, false));
		source.setSymbolInfo(new SymbolInfo("main", "/p/src/main.c", 12), false);
		// Qualified text shows the full path; a symbol name is added in parentheses and followed
		// by two spaces before the postfix.
		assertEquals("/p/src/main.c, line 12 (main)  [S/W BP]", label(source, true));

		CCSBreakpoint address = new CCSBreakpoint(BigInteger.valueOf(0x1f00), 32, 0, true);
		address.setSymbolInfo(new SymbolInfo("start", null, null), false);
		assertEquals("0x1f00 (start)  [S/W BP]", label(address, false));

		assertEquals("blink (0x10)  [S/W BP]",
				label(new CCSBreakpoint(3, new Address(BigInteger.valueOf(16), 32, 0), new SymbolInfo("blink", null, null), true), false));
		// An address of Long.MAX_VALUE counts as unset, so only the symbol name is shown.
		assertEquals("blink [S/W BP]", label(new CCSBreakpoint(3,
				new Address(BigInteger.valueOf(Long.MAX_VALUE), 32, 0), new SymbolInfo("blink", null, null), true), false),
				"unset address");
	}

	@Test
	public void identityPostfixAndInvalidMarker() throws Exception {
		CCSBreakpoint hw = new CCSBreakpoint("hwFn", false);
		hw.getMarker().setAttribute(CCSBreakpoint.ATTR_HARDWARE, true);
		// Hardware and disabled state both appear inside the postfix.
		assertEquals("hwFn [H/W BP - disabled]", label(hw, false));

		CCSBreakpoint unknown = new CCSBreakpoint(0, null, null, true);
		// Type 0 with no address or symbol falls back to "Unknown location" with the shorter
		// "[S/W]" postfix.
		assertEquals("Unknown location [S/W]", BreakpointLabelUtils.getBreakpointText(unknown, false));
		unknown.getMarker().setAttribute(IMarker.MESSAGE, "old [S/W BP]");
		// A trailing bracketed postfix in the message is replaced, while brackets inside a name or
		// at the start of the text are kept.
		assertEquals("old [S/W]", BreakpointLabelUtils.getBreakpointText(unknown, false), "the old postfix is replaced");
		unknown.getMarker().setAttribute(IMarker.MESSAGE, "arr[2]");
		assertEquals("arr[2] [S/W]", BreakpointLabelUtils.getBreakpointText(unknown, false), "brackets in a name stay");
		unknown.getMarker().setAttribute(IMarker.MESSAGE, "[x] y");
		assertEquals("[x] y [S/W]", BreakpointLabelUtils.getBreakpointText(unknown, false));
		unknown.getMarker().setAttribute(IMarker.MESSAGE, null);
		// With no message at all the label reports an invalid marker.
		assertEquals("<invalid breakpoint marker>", label(unknown, false));
	}
}
