package com.ti.ccstudio.debug.dsf.extensions.concurrent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.core.runtime.IStatus;

/**
 * Caches the result of one request. The first {@link #wait(DataRequestMonitor)} starts
 * {@link #retrieve(DataRequestMonitor)}; every waiter, then and later, gets the same data and
 * status.
 */
public abstract class DataCache<V> {
	private final DsfExecutor executor;
	private final List<DataRequestMonitor<V>> waiting = new ArrayList<DataRequestMonitor<V>>();
	private boolean requested;
	private boolean valid;
	private V data;
	private IStatus status;

	public DataCache(DsfExecutor executor) {
		this.executor = executor;
	}

	/** Computes the data once; rm must be completed with it. */
	protected abstract void retrieve(DataRequestMonitor<V> rm);

	/** Completes rm with the cached data, computing it first if needed. */
	public void wait(DataRequestMonitor<V> rm) {
		synchronized (this) {
			if (!valid) {
				waiting.add(rm);
				if (requested)
					return;
				requested = true;
			}
		}
		if (valid) {
			complete(rm);
			return;
		}
		retrieve(new DataRequestMonitor<V>(executor, null) {
			@Override
			protected void handleCompleted() {
				List<DataRequestMonitor<V>> list;
				synchronized (DataCache.this) {
					data = getData();
					status = getStatus();
					valid = true;
					list = new ArrayList<DataRequestMonitor<V>>(waiting);
					waiting.clear();
				}
				for (DataRequestMonitor<V> w : list)
					complete(w);
			}
		});
	}

	private void complete(DataRequestMonitor<V> rm) {
		rm.setData(data);
		if (!status.isOK())
			rm.setStatus(status);
		rm.done();
	}
}
