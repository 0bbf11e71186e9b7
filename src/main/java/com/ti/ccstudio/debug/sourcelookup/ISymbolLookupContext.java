package com.ti.ccstudio.debug.sourcelookup;

/**
 * A source file as the symbols of a program (module) name it, for one thread (CPU).
 */
public interface ISymbolLookupContext extends ISourceLookupContext {

	/** @return the id (full path) of the thread whose symbols name the file */
	String getThreadId();

	/** @return the path of the symbol file (program) that names the file */
	String getModuleName();

	/** @return the directory and file name combined */
	String getCombinedFileName();

	/** @return the compile directory as the symbols give it */
	String getDirName();

	/** @return the file name as the symbols give it */
	String getFileName();
}
