/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

public interface ISourceFileName {
	/** The name as recorded in the symbol file (the relative path). */
	String getFileName();

	String getCompilationPath();

	String getRelativePath();

	/** Compilation path + relative path. */
	String getFullPath();
}
