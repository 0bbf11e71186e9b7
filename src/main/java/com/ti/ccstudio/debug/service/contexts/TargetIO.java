package com.ti.ccstudio.debug.service.contexts;

/**
 * Target I/O of a thread's task. Built with the thread and disposed with it.
 */
public class TargetIO extends ThreadChildDMContext {
	private volatile boolean disposed;

	public TargetIO(ThreadDMContext thread) {
		super(thread, "TargetIO");
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		disposed = true;
	}
}
