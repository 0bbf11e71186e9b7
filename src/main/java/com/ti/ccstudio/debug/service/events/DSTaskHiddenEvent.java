package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/** The engine task of a thread is hidden. */
public class DSTaskHiddenEvent extends CCSDMEvent<ThreadDMContext> {
	public DSTaskHiddenEvent(ThreadDMContext context) {
		super(context);
	}
}
