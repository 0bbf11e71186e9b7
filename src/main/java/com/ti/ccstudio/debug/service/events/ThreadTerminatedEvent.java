package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/** A thread left the view (hidden or disposed). */
public class ThreadTerminatedEvent extends CCSDMEvent<ThreadDMContext> {
	public ThreadTerminatedEvent(ThreadDMContext context) {
		super(context);
	}
}
