package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;

/** Threads moved between the application and its groups. */
public class ContainerContentChangedEvent extends CCSDMEvent<ApplicationDMContext> {
	public ContainerContentChangedEvent(ApplicationDMContext context) {
		super(context);
	}
}
