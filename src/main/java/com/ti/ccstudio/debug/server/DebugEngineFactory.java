package com.ti.ccstudio.debug.server;

import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.SimulatedTarget;

/**
 * Access to the debug engine: one factory, one new application (debugger instance) per launch.
 */
public class DebugEngineFactory {
	private static final DebugEngineFactory INSTANCE = new DebugEngineFactory();

	private DebugEngineFactory() {
	}

	public static DebugEngineFactory getInstance() {
		return INSTANCE;
	}

	/** A new, unconfigured application. */
	public IApplication createApplication() {
		return SimulatedTarget.createApplication();
	}
}
