package com.ti.ccstudio.debug.sourcelookup;

import org.eclipse.debug.core.sourcelookup.ISourceContainer;

/**
 * The source containers that apply to one CPU, named by the CPU's full path.
 */
public interface ICPUSpecificContainer extends IContextDependantSourceContainer {

	String getCPUName();

	/** Adds containers before (top) or after the present ones. */
	void addSourceContainers(ISourceContainer[] sourceContainers, boolean top);

	/** Replaces the children. */
	void setSourceContainers(ISourceContainer[] sourceContainers);
}
