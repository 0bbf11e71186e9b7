/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

public interface IBreakpointLocation {
	boolean isSymbolicBased();

	boolean isSourceBased();

	boolean isAddressBased();

	boolean hasSourceLocation();

	/** Returns the file and puts the line into lineOut[0]. */
	String getSourceLocation(int[] lineOut, String[] modifiedLineOut);

	boolean hasSymbolicLocation();

	String getSymbolicLocation(long flags);

	boolean hasAddressLocation();

	ITargetLocation getAddressLocation2(long flags);

	int getPage();
}
