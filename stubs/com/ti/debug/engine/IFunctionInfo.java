/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

public interface IFunctionInfo {
	String getName();

	IValue getLogicalStartAddress();

	ISourceFileName getFileFullName();

	int getNumLocals();

	ISymbolInfo getLocalInfo(int i);
}
