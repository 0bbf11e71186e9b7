/* Stand-in for the IDE core plug-in's BaseCCSPlugin: written from this plug-in's callers. */
package com.ti.ccstudio.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/** Base activator: start runs singletonInit then doStart; stop runs doStop then singletonDispose. */
public abstract class BaseCCSPlugin extends Plugin {

	protected abstract void singletonInit();

	protected abstract void singletonDispose();

	protected abstract void doStart(BundleContext context) throws Exception;

	protected abstract void doStop(BundleContext context) throws Exception;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		singletonInit();
		doStart(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		doStop(context);
		singletonDispose();
		super.stop(context);
	}

	protected IStatus doCreateStatus(int sev, int code, String msg, Throwable t) {
		return new Status(sev, getBundle().getSymbolicName(), code, msg, t);
	}

	protected void doLog(IStatus status) {
		getLog().log(status);
	}

	protected void doLog(Throwable t) {
		doLog(t.getMessage(), t);
	}

	protected void doLog(String message, Throwable t) {
		doLog(doCreateStatus(IStatus.ERROR, 0, message, t));
	}
}
