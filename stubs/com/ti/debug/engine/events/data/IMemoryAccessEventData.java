/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine.events.data;

import com.ti.debug.engine.IDspMemory;

public interface IMemoryAccessEventData {
	boolean wasRequestAborted();

	/** The memory of the request, read from the target; null when the access failed. */
	IDspMemory getMemory();
}
