/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

public interface IDisAsmAlignResult {
	/** 0 means failure. */
	int getResultCode();

	ITargetLocation getAlignedLocation();
}
