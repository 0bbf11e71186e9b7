/* Stand-in for CDT's DSF concurrency framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs submitted work in FIFO order on one daemon thread named after the executor. */
public class DefaultDsfExecutor extends ThreadPoolExecutor implements DsfExecutor {

	private volatile Thread fThread;

	public DefaultDsfExecutor(String name) {
		super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		setThreadFactory(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			fThread = t;
			return t;
		});
	}

	@Override
	public boolean isInExecutorThread() {
		return Thread.currentThread() == fThread;
	}
}
