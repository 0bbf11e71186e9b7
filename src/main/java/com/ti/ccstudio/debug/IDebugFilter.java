package com.ti.ccstudio.debug;

/**
 * Debug trace components. Each constant is switched on by the option
 * <code>com.ti.ccstudio.debug/debug/&lt;name in lower case&gt;</code>; its ordinal indexes
 * CCSDebugPlugin.debugComponent, so the order must stay fixed.
 */
public enum IDebugFilter {
	APPLICATION, BREAKPOINT, DEBUG_SERVER, DISASSEMBLY, MODULES, PERFORMANCE_TRACE, RUNCONTROL
}
