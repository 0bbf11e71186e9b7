/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

/** A source file of a symbol file. */
public interface IFileInfo {
	String getName();

	ISourceFileName getFileFullName();
}
