package com.ti.ccstudio.debug.service.contexts;

/**
 * The breakpoints of one thread. Built with the thread and disposed with it.
 */
public class BreakpointManagerDMContext extends ThreadChildDMContext {
	private volatile boolean disposed;

	public BreakpointManagerDMContext(ThreadDMContext thread) {
		super(thread, "Breakpoints");
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		disposed = true;
	}
}
