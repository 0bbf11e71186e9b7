package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/** The symbol files loaded for a thread changed. */
public class ModulesChangedDMEvent extends CCSDMEvent<ThreadDMContext> {
	public ModulesChangedDMEvent(ThreadDMContext context) {
		super(context);
	}
}
