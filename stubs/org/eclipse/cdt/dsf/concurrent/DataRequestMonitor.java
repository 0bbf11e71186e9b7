/* Stand-in for CDT's DSF concurrency framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/** A request monitor that carries the request's result. The data is not passed to the parent. */
public class DataRequestMonitor<V> extends RequestMonitor {

	private V fData;

	public DataRequestMonitor(Executor executor, RequestMonitor parent) {
		super(executor, parent);
	}

	public synchronized void setData(V data) {
		fData = data;
	}

	public synchronized V getData() {
		return fData;
	}
}
