/* Stand-in for CDT's DSF concurrency framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/** Runs each runnable at once in the calling thread. */
public class ImmediateExecutor implements Executor {

	private static final ImmediateExecutor INSTANCE = new ImmediateExecutor();

	public static Executor getInstance() {
		return INSTANCE;
	}

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
