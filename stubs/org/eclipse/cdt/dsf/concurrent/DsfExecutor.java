/* Stand-in for CDT's DSF concurrency framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ExecutorService;

/** The single-threaded executor that orders all work of a DSF session. */
public interface DsfExecutor extends ExecutorService {

	/** True only on the executor's own thread. */
	boolean isInExecutorThread();
}
