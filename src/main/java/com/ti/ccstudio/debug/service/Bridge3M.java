package com.ti.ccstudio.debug.service;

import com.ti.debug.engine.ICancelable;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Bridges the three monitors of one long engine call: the launch's progress monitor, the
 * engine's cancelable request and the DSF request monitor. Until retired it shows the task name
 * and cancels the engine request once the progress monitor or the request monitor is cancelled.
 */
class Bridge3M implements Runnable {
	private final IProgressMonitor pm;
	private final ICancelable cancelable;
	private final RequestMonitor rm;
	private volatile boolean retired;

	Bridge3M(String taskName, IProgressMonitor pm, ICancelable cancelable, RequestMonitor rm) {
		this.pm = pm;
		this.cancelable = cancelable;
		this.rm = rm;
		if (pm != null)
			pm.subTask(taskName);
		Thread watcher = new Thread(this, taskName);
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Stops the bridging; may be called more than once, from any thread. */
	void retire() {
		retired = true;
	}

	@Override
	public void run() {
		try {
			while (!retired) {
				if ((pm != null && pm.isCanceled()) || rm.isCanceled()) {
					retired = true;
					if (cancelable != null)
						cancelable.cancel();
					return;
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			retired = true;
		}
	}
}
