package com.ti.ccstudio.debug.internal.breakpoint;

import org.eclipse.core.runtime.IPath;

/**
 * Implemented by the UI plug-in and set through BreakpointUtils.setUIDelegate.
 */
public interface IBreakpointUIDelegate {
	/** The file-system paths of the files open in editors. */
	IPath[] getOpenEditorPaths();
}
