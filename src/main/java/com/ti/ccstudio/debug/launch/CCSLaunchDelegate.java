/*
 * Turns a device debugging launch configuration into a running DSF session. getLaunch builds the
 * CCSLaunch with its source locator. preLaunchCheck may end the launch quietly. launch then takes
 * the single-session block, runs service initialization on the session executor and waits for it.
 * On failure, launch unwinds through failToInitialze and throws the CoreException built by
 * launchFailed, which digs the LaunchValidationException out of the status tree.
 */
package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.CCSDebugMessages;
import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.launch.LaunchValidationException.AttributeError;
import com.ti.ccstudio.debug.sourcelookup.CCSDsfSourceLookupDirector;

import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate2;

/**
 * Delegate of the device debugging launch type. One debug session at a time: a launch blocks
 * launching until its session ends. A launch that fails is shut down and reported as a
 * CoreException with status code 20001 whose exception is the LaunchValidationException.
 */
public class CCSLaunchDelegate implements ILaunchConfigurationDelegate2 {

	/** Creates the CCSLaunch with its source locator, initialized from the configuration. */
	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		CCSDsfSourceLookupDirector locator = new CCSDsfSourceLookupDirector();
		// A saved memento restores the source lookup stored with the configuration; without one
		// the director takes its defaults from the configuration.
		String memento = configuration.getAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, (String) null);
		if (memento == null)
			locator.initializeDefaults(configuration);
		else
			locator.initializeFromMemento(memento, configuration);
		return new CCSLaunch(configuration, mode, locator);
	}

	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) {
		// Returning false means no workspace build is made for this launch.
		return false;
	}

	@Override
	public boolean finalLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) {
		return true;
	}

	/** Re-checks the CPUs bound to the project when the target configuration changed; the user may end the launch quietly. */
	@Override
	public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
		try {
			CPUsWithProjectInfo.updateLaunchConfigIfTargetConfigChanged(configuration);
			return true;
		} catch (CoreException e) {
			// Only the quiet-end status code is absorbed; any other failure propagates to the
			// caller unchanged.
			if (e.getStatus().getCode() != CCSLaunchConfig.ID_LAUNCH_TERMIANTED_NO_ERROR_DIALOG)
				throw e;
			// Returning false stops the launch here, so the DSF session is ended rather than left
			// open.
			CCSLaunch.endRecentlyCreatedDsfSession();
			return false;
		}
	}

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		// A null monitor is replaced, so the beginTask/done pair below needs no null checks.
		final IProgressMonitor pm = monitor != null ? monitor : new NullProgressMonitor();
		final CCSLaunch ccsLaunch = (CCSLaunch) launch;
		pm.beginTask(CCSDebugMessages.LaunchDelegate_task_launching, IProgressMonitor.UNKNOWN);
		try {
			if (!CCSLaunch.blockLaunching()) {
				// Another session is in progress: only this launch's own session ends.
				DsfSession session = ccsLaunch.getSession();
				// The session may already have ended, so it is ended only while still registered.
				if (DsfSession.getSession(session.getId()) != null)
					DsfSession.endSession(session);
				throw launchFailed(new LaunchValidationException(AttributeError.DEBUGGER_SESSION_ALREADY_IN_PROGRESS), null);
			}
			// The pending count is lowered again below only when initialization fails; on success
			// this delegate leaves it raised.
			CCSLaunch.DSPendingInc();
			Query<Object> init = new Query<Object>() {
				@Override
				protected void execute(DataRequestMonitor<Object> rm) {
					ccsLaunch.initializeServices(rm, pm);
				}
			};
			ccsLaunch.getSession().getExecutor().execute(init);
			IStatus failure = null;
			try {
				// get blocks this thread until initializeServices completes rm on the executor, so
				// launch returns only after initialization has ended.
				init.get();
			} catch (ExecutionException e) {
				// A CoreException cause keeps its own status, so a nested
				// LaunchValidationException stays reachable; other causes are wrapped with the
				// launching error code.
				failure = e.getCause() instanceof CoreException ? ((CoreException) e.getCause()).getStatus()
						: CCSDebugPlugin.createStatus(IStatus.ERROR, CCSDebugPlugin.STATUS_ID_ERROR_LAUNCHING, e.getMessage(), e.getCause());
			} catch (InterruptedException e) {
				failure = CCSDebugPlugin.createStatus(IStatus.ERROR, CCSDebugPlugin.STATUS_ID_ERROR_LAUNCHING, e.toString(), e);
			}
			// A run that reports no error yet leaves the launch uninitialized is also unwound, but
			// then nothing is thrown.
			if (failure != null || !ccsLaunch.isInitialized()) {
				// Shuts the started services down; launching is allowed again once they are.
				ccsLaunch.failToInitialze();
				CCSLaunch.DSPendingDec();
				if (failure != null)
					throw launchFailed(findValidationException(failure), failure);
			}
		} finally {
			pm.done();
		}
	}

	private static CoreException launchFailed(LaunchValidationException lve, IStatus status) {
		String msg = status == null ? null : status.getMessage();
		if (lve != null) {
			// With details {a, b} the message is the error followed by ": a, b"; with no details
			// the exception's message is used instead.
			String detail = lve.getDetails().length > 0 ? String.join(", ", lve.getDetails()) : lve.getMessage();
			msg = lve.getError() + (detail != null ? ": " + detail : "");
		} else if (msg == null || msg.length() == 0) {
			msg = CCSDebugMessages.LaunchDelegate_error_unspecifiedError;
		}
		// The validation exception becomes the cause when present; otherwise the original status's
		// exception is kept.
		Throwable e = lve != null ? lve : status == null ? null : status.getException();
		return new CoreException(CCSDebugPlugin.createStatus(IStatus.ERROR, CCSDebugPlugin.STATUS_ID_ERROR_LAUNCHING, msg, e));
	}

	/** The LaunchValidationException that caused the failure, searched depth-first, or null. */
	private static LaunchValidationException findValidationException(IStatus status) {
		// Walks the cause chain and stops at a cause that points to itself. A CoreException found
		// on the way is searched through its own status before the walk continues.
		for (Throwable t = status.getException(); t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof LaunchValidationException)
				return (LaunchValidationException) t;
			if (t instanceof CoreException) {
				LaunchValidationException lve = findValidationException(((CoreException) t).getStatus());
				if (lve != null)
					return lve;
			}
		}
		// Multi-status children are searched in order, and only after the whole cause chain has
		// come up empty.
		for (IStatus child : status.getChildren()) {
			LaunchValidationException lve = findValidationException(child);
			if (lve != null)
				return lve;
		}
		return null;
	}
}
