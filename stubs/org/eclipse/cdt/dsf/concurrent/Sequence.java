/* Stand-in for CDT's DSF concurrency framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.concurrent;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs its steps one after another on the executor. A step starts when the previous one's
 * monitor succeeded; the first failure ends the sequence with that status. When all steps
 * succeed, the sequence's monitor is done with OK.
 */
public abstract class Sequence extends DsfRunnable {

	/** One step of a sequence; the default does nothing. */
	public static class Step {
		public void execute(RequestMonitor rm) {
			rm.done();
		}
	}

	private final DsfExecutor fExecutor;
	private final RequestMonitor fRm;
	private volatile boolean fCanceled;
	private volatile boolean fDone;

	public Sequence(DsfExecutor executor, RequestMonitor rm) {
		fExecutor = executor;
		fRm = rm;
	}

	/** The steps, read again before each step, so the array may grow while the sequence runs. */
	public abstract Step[] getSteps();

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	@Override
	public void run() {
		executeStep(0);
	}

	/** Cancels the sequence's monitor; steps not yet started are skipped. */
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (fDone) return false;
		fCanceled = true;
		fRm.cancel();
		return true;
	}

	public boolean isCancelled() {
		return fCanceled;
	}

	private void executeStep(int index) {
		Step[] steps = getSteps();
		if (fCanceled) {
			finish(Status.CANCEL_STATUS);
		} else if (index >= steps.length) {
			finish(null);
		} else {
			try {
				steps[index].execute(new RequestMonitor(fExecutor, null) {
					@Override
					protected void handleCompleted() {
						if (isSuccess()) executeStep(index + 1);
						else finish(getStatus());
					}
				});
			} catch (RuntimeException e) {
				finish(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", "Step " + index + " failed", e)); //-NLS-1$ //-NLS-2$ //-NLS-3$
			}
		}
	}

	private void finish(IStatus status) {
		fDone = true;
		if (status != null) fRm.setStatus(status);
		fRm.done();
	}
}
