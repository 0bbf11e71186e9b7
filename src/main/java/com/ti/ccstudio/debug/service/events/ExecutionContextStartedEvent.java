/*
 * Carries the new group's context to session listeners; ExecutionContextTerminatedEvent is its
 * counterpart for removal.
 */
package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;

/** A group was created. */
public class ExecutionContextStartedEvent extends CCSDMEvent<ContainerXDMContext> {
	public ExecutionContextStartedEvent(ContainerXDMContext context) {
		super(context);
	}
}
