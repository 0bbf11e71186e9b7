package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.sourcelookup.CCSDsfSourceLookupDirector;

/**
 * Source lookup of a thread, through the launch's source lookup director.
 */
public class SourceLookupDMContext extends ThreadChildDMContext {
	public SourceLookupDMContext(ThreadDMContext thread) {
		super(thread, "SourceLookup");
	}

	/** The launch's director, or null without a launch. */
	public CCSDsfSourceLookupDirector getDirector() {
		CCSLaunch launch = getApplicationDMContext().getLaunch();
		return launch == null ? null : launch.getSourceLocator();
	}
}
