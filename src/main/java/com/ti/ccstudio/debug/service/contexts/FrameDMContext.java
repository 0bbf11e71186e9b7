package com.ti.ccstudio.debug.service.contexts;

import com.ti.debug.engine.IDspTask;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * One frame of a thread's call stack. Its id is the frame level (0 = innermost), the frame id the
 * engine evaluates expressions in.
 */
public class FrameDMContext extends AbstractCCSDMContext {
	private final StackDMContext stack;

	public FrameDMContext(StackDMContext stack, int level) {
		super(stack.getSessionId(), String.valueOf(level), new IDMContext[] { stack });
		this.stack = stack;
	}

	public IDspTask getTask() {
		return stack.getTask();
	}
}
