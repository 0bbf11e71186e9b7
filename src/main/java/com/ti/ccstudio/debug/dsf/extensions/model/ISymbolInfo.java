package com.ti.ccstudio.debug.dsf.extensions.model;

/**
 * The symbolic or source location of a breakpoint: symbol name, source file and line. Each part
 * may be null.
 */
public interface ISymbolInfo {
	String getName();

	String getFilePath();

	Integer getLineNumber();
}
