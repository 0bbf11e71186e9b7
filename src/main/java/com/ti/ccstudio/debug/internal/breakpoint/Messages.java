/*
 * Fills the static String fields from the breakpoint messages bundle when the class loads,
 * matching each key to a field name.
 */
package com.ti.ccstudio.debug.internal.breakpoint;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ti.ccstudio.debug.internal.breakpoint.messages"; //$NON-NLS-1$

	public static String Breakpoint__InvalidMarkerLabel;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
