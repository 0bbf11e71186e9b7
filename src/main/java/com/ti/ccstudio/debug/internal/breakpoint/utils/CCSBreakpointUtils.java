package com.ti.ccstudio.debug.internal.breakpoint.utils;

import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

/**
 * Marker helpers for CCS breakpoints.
 */
public final class CCSBreakpointUtils {
	private CCSBreakpointUtils() {
	}

	/**
	 * Recomputes the marker's MESSAGE from its other attributes; call it after they are written.
	 */
	public static void updateMarkerMessage(CCSBreakpoint bp) throws CoreException {
		IMarker marker = bp.getMarker();
		String message = BreakpointUtils.getDebugMessage(marker.getAttributes(), BreakpointLabelUtils.isShowQualifiedNames);
		marker.setAttribute(IMarker.MESSAGE, message);
	}
}
