package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/** The engine task of a thread is shown. */
public class DSTaskDisplayedEvent extends CCSDMEvent<ThreadDMContext> {
	public DSTaskDisplayedEvent(ThreadDMContext context) {
		super(context);
	}
}
