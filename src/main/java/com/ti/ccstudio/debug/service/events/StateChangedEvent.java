package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/** The connection or run state of a thread changed. */
public class StateChangedEvent extends CCSDMEvent<ThreadDMContext> {
	public StateChangedEvent(ThreadDMContext context) {
		super(context);
	}
}
