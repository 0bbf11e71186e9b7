/*
 * Names the removed group through getDMContext; it is the counterpart of
 * ExecutionContextStartedEvent for a created group.
 */
package com.ti.ccstudio.debug.service.events;

import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;

/** A group was removed. */
public class ExecutionContextTerminatedEvent extends CCSDMEvent<ContainerXDMContext> {
	public ExecutionContextTerminatedEvent(ContainerXDMContext context) {
		super(context);
	}
}
