package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;

/** The application finished starting: all threads are connected and loaded. */
public class AppStartedEvent extends CCSDMEvent<ApplicationDMContext> {
	public AppStartedEvent(ApplicationDMContext context) {
		super(context);
	}
}
