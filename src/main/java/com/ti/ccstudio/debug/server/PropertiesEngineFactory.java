package com.ti.ccstudio.debug.server;

import com.ti.debug.engine.SimulatedTarget;
import com.ti.debug.properties.IDebugPropertiesManager;

/**
 * Creates the debug engine's properties manager, which gives the debugger property sets per ISA.
 */
public final class PropertiesEngineFactory {
	private PropertiesEngineFactory() {
	}

	public static IDebugPropertiesManager createInstance() {
		return SimulatedTarget.createPropertiesManager();
	}
}
