/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.types.IStringEventListener;

/** Every request calls back once with the error text: null on success. */
public interface ISymbolManager {
	/** The loaded symbol files; never null. */
	ISymbolPackage getSymbolPackage();

	void requestFileLoad(String programPath, IStringEventListener done);

	void requestSymbolLoad(String path, IStringEventListener done);

	void requestSymbolLoadWithOffset(String path, long codeOffset, long dataOffset, IStringEventListener done);

	void requestSymbolAdd(String path, IStringEventListener done);

	void requestSymbolAddWithOffset(String path, long codeOffset, long dataOffset, IStringEventListener done);

	/** Removes the named symbol files (names separated by ';'). */
	void requestSymbolRemove(String symbols, IStringEventListener done);

	void requestSymbolUnload(IStringEventListener done);

	void requestProgramVerify(String programPath, IStringEventListener done);

	boolean isProgramLoadAllowed();

	boolean isProgramVerifyAllowed();
}
