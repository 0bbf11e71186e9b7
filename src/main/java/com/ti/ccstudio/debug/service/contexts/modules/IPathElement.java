package com.ti.ccstudio.debug.service.contexts.modules;

/**
 * A node that belongs to a source file.
 */
public interface IPathElement {
	/** The file name relative to the compilation directory. */
	String getFileName();

	/** The compilation directory. */
	String getDirName();

	String getFullpath();
}
