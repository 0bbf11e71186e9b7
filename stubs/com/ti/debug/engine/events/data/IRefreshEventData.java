/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine.events.data;

public interface IRefreshEventData {
	enum RefreshReason {
		TargetHalt, MemoryChanged
	}

	RefreshReason getReasonForRefresh();
}
