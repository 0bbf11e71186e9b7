package com.ti.ccstudio.debug.service.events;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * Base of the events this plug-in dispatches on a DSF session: each is about one DM context
 * (which may be null when a session ends before its application context exists).
 */
public abstract class CCSDMEvent<V extends IDMContext> {
	private final V context;

	protected CCSDMEvent(V context) {
		this.context = context;
	}

	public V getDMContext() {
		return context;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + context + ")";
	}
}
