package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/** A thread became part of the view. */
public class ThreadStartedEvent extends CCSDMEvent<ThreadDMContext> {
	public ThreadStartedEvent(ThreadDMContext context) {
		super(context);
	}
}
