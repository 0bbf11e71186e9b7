/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

public interface IDspBoard {
	/** The debuggable CPUs. */
	IDspTasks getDspTasks();

	/** The CPUs that cannot be debugged (non-debug devices and routers). */
	IDspTasks getNonDebugTasks();
}
