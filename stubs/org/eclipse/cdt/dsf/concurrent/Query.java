/* Stand-in for CDT's DSF concurrency framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * A request run on a DSF executor whose result another thread waits for with {@link #get()}.
 * Never wait on it from the executor thread that runs it.
 */
public abstract class Query<V> extends DsfRunnable implements Future<V> {

	private final CountDownLatch fDone = new CountDownLatch(1);
	private final DataRequestMonitor<V> fRm = new DataRequestMonitor<V>(ImmediateExecutor.getInstance(), null) {
		@Override
		protected void handleCompleted() {
			fDone.countDown();
		}
	};

	/** Does the work and completes rm, in any thread. */
	protected abstract void execute(DataRequestMonitor<V> rm);

	@Override
	public void run() {
		if (!fRm.isCanceled()) execute(fRm);
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		fDone.await();
		return result();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!fDone.await(timeout, unit)) throw new TimeoutException();
		return result();
	}

	private V result() throws ExecutionException {
		if (fRm.isCanceled()) throw new CancellationException();
		IStatus status = fRm.getStatus();
		if (status.getSeverity() == IStatus.ERROR) throw new ExecutionException(status.getMessage(), new CoreException(status));
		return fRm.getData();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (isDone()) return false;
		fRm.cancel();
		fDone.countDown();
		return true;
	}

	@Override
	public boolean isCancelled() {
		return fRm.isCanceled();
	}

	@Override
	public boolean isDone() {
		return fDone.getCount() == 0;
	}
}
