/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import java.math.BigInteger;
import java.util.Collection;

/**
 * The symbols of the loaded files: the top-level package of ISymbolManager holds every loaded file,
 * getSymbolFileSymbolPackage(i) the ones of file i. Lists and lookups cover the files of the package.
 */
public interface ISymbolPackage {
	int getNumSymbolFiles();

	ISymbolPackage getSymbolFileSymbolPackage(int i);

	/** The path of loaded file i; a one-file package gives its own path for any index. */
	String getSymbolFileName(int i);

	int getNumSections();

	ISectionInfo getSectionInfo(int i);

	int getNumFiles();

	IFileInfo getFileInfo(int i);

	int getNumFunctions();

	IFunctionInfo getFunctionInfo(int i);

	int getNumGlobals();

	ISymbolInfo getGlobalInfo(int i);

	int getNumLabels();

	ISymbolInfo getLabelInfo(int i);

	/** Globals of that name; empty when none. */
	Collection<ISymbolInfo> lookupGlobals(String name);

	/** The global, function or label at addr (exact) or whose range holds addr (!exact), or null. */
	ISymbolInfo lookupSymbol(BigInteger addr, int page, boolean exact);

	IFunctionInfo lookupFunctionAddress(BigInteger addr);

	IFileInfo lookupFileAddress(BigInteger addr);

	/** By full path or by compilation directory + relative path ('/' or '\\'), or null. */
	IFileInfo lookupFileName(String path);

	/** The symbols whose address lies in [start, end) on that page. */
	ISymbolInfoList lookupSymbols(BigInteger start, BigInteger end, int page);
}
