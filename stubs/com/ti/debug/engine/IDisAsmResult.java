/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

public interface IDisAsmResult {
	/** 0: the lines are valid. */
	int getReturnCode();

	int getNumberOfLines();

	IDisAsmSourceLine getLine(int i);

	ITargetLocation getNextStartLocation();

	int getNumberOfSourceFiles();

	String getSourceFileName(int i);
}
