/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

/** A global, function, label or local. */
public interface ISymbolInfo {
	String getName();

	ILValue getLValue();

	/** The section holding the symbol, or null. */
	ISectionInfo getSection();
}
