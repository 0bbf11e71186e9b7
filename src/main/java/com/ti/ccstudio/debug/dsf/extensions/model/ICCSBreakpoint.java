package com.ti.ccstudio.debug.dsf.extensions.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * A breakpoint of this debugger. Types: 0 unknown, 1 address, 2 source, 3 symbolic.
 */
public interface ICCSBreakpoint extends IBreakpoint {
	int getType() throws CoreException;

	boolean isHardware() throws CoreException;

	IAddress getAddress() throws CoreException;

	ISymbolInfo getSymbolInfo() throws CoreException;
}
