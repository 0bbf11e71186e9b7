package com.ti.ccstudio.debug.service.contexts;

/**
 * The call stack of a thread; the parent of its frames.
 */
public class StackDMContext extends ThreadChildDMContext {
	public StackDMContext(ThreadDMContext thread) {
		super(thread, "Stack");
	}
}
