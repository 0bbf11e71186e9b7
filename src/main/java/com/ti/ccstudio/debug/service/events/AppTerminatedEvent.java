package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;

/** The application terminated; the launch shuts its services down. */
public class AppTerminatedEvent extends CCSDMEvent<ApplicationDMContext> {
	public AppTerminatedEvent(ApplicationDMContext context) {
		super(context);
	}
}
