package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/** The modules views of a thread must change their layout. */
public class ModulesLayoutChangedDMEvent extends CCSDMEvent<ThreadDMContext> {
	/** COLLAPSE: fold the trees; CONTENT: redraw after the module trees were rebuilt. */
	public enum ACTION {
		COLLAPSE, CONTENT
	}

	private final ACTION action;

	public ModulesLayoutChangedDMEvent(ThreadDMContext context, ACTION action) {
		super(context);
		this.action = action;
	}

	public ACTION getAction() {
		return action;
	}
}
