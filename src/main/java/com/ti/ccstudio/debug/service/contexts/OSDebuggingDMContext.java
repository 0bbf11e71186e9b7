package com.ti.ccstudio.debug.service.contexts;

/**
 * OS-aware debugging of a thread.
 */
public class OSDebuggingDMContext extends ThreadChildDMContext {
	public OSDebuggingDMContext(ThreadDMContext thread) {
		super(thread, "OSDebugging");
	}
}
