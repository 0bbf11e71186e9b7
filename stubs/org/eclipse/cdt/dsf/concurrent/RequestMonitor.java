/* Stand-in for CDT's DSF concurrency framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;

/**
 * Completion callback of an asynchronous request. {@link #done()} may be called once, from any
 * thread; the handlers then run on the monitor's executor and hand the status on to the parent.
 */
public class RequestMonitor {

	private final Executor fExecutor;
	private final RequestMonitor fParent;
	private IStatus fStatus = Status.OK_STATUS;
	private boolean fCanceled;
	private boolean fDone;

	/** @param parent completed by the default handlers; may be null */
	public RequestMonitor(Executor executor, RequestMonitor parent) {
		fExecutor = executor;
		fParent = parent;
	}

	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}

	public synchronized IStatus getStatus() {
		return fStatus;
	}

	public synchronized void cancel() {
		fCanceled = true;
	}

	/** True if this monitor or one of its parents was canceled. */
	public boolean isCanceled() {
		synchronized (this) {
			if (fCanceled) return true;
		}
		return fParent != null && fParent.isCanceled();
	}

	/** Not canceled, and the status is at most INFO. */
	public boolean isSuccess() {
		return !isCanceled() && getStatus().getSeverity() <= IStatus.INFO;
	}

	/** Marks the request complete and runs {@link #handleCompleted()} on the executor. */
	public void done() {
		synchronized (this) {
			if (fDone) throw new IllegalStateException("RequestMonitor " + this + ": done() called more than once"); //-NLS-1$
			fDone = true;
		}
		try {
			fExecutor.execute(this::handleCompleted);
		} catch (RejectedExecutionException e) {
			DebugPlugin.log(e);
		}
	}

	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else {
			handleFailure();
		}
	}

	protected void handleSuccess() {
		if (fParent != null) fParent.done();
	}

	protected void handleFailure() {
		if (fParent != null) {
			fParent.setStatus(getStatus());
			fParent.done();
		}
	}
}
