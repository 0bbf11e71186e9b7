package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;

/** The debug engine application is about to be deconfigured. */
public class DSAppDeconfiguredEvent extends CCSDMEvent<ApplicationDMContext> {
	public DSAppDeconfiguredEvent(ApplicationDMContext context) {
		super(context);
	}
}
