package com.ti.ccstudio.debug.service.contexts;

import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * A context owned by one thread (memory, modules, disassembly, ...). Its parent is the thread, so
 * children of two threads never compare equal. It may be built inside the thread's constructor and
 * relies only on the thread's session, id, task and user.
 */
public abstract class ThreadChildDMContext extends AbstractCCSDMContext {
	private final ThreadDMContext thread;

	public ThreadChildDMContext(ThreadDMContext thread, String name) {
		super(thread.getSessionId(), name, new IDMContext[] { thread });
		this.thread = thread;
	}

	public ThreadDMContext getThreadDMContext() {
		return thread;
	}

	public IDspTask getTask() {
		return thread.getTask();
	}

	public IDspUser getUser() {
		return thread.getUser();
	}

	public ApplicationDMContext getApplicationDMContext() {
		return thread.getApplicationDMContext();
	}
}
