/* Stand-in for CDT's DSF debug model: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.debug.model;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

/**
 * A launch of a DSF session. Change and terminate notices are handed to the debug plug-in's
 * asynchronous runner, so a DSF executor calling them is never blocked by launch listeners.
 */
public class DsfLaunch extends Launch {

	public DsfLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}

	@Override
	protected void fireChanged() {
		DebugPlugin.getDefault().asyncExec(() -> super.fireChanged());
	}

	@Override
	protected void fireTerminate() {
		DebugPlugin.getDefault().asyncExec(() -> super.fireTerminate());
	}
}
