package com.ti.ccstudio.debug.sourcelookup;

import com.ti.ccstudio.debug.launch.CCSLaunch;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;

/**
 * The source locator of a running launch. Create it, initialize it from the launch configuration
 * (initializeFromMemento or initializeDefaults) and pass it to the CCSLaunch.
 */
public class CCSDsfSourceLookupDirector extends CCSSourceLookupDirector {

	/** @return the launch this director is the source locator of, or null */
	public CCSLaunch getCCSLaunch() {
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			if (launch instanceof CCSLaunch && launch.getSourceLocator() == this) {
				return (CCSLaunch) launch;
			}
		}
		return null;
	}
}
