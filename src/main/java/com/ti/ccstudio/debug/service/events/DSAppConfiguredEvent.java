package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;

/** The debug engine application is configured. */
public class DSAppConfiguredEvent extends CCSDMEvent<ApplicationDMContext> {
	public DSAppConfiguredEvent(ApplicationDMContext context) {
		super(context);
	}
}
