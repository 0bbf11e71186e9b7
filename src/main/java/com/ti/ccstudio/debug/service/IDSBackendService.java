package com.ti.ccstudio.debug.service;

import com.ti.debug.engine.IDspTask;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * The debug engine (DS) backend of a session.
 */
public interface IDSBackendService {
	/** A DM context backed by one engine task. */
	interface IDSTaskContext extends IDMContext {
		IDspTask getTask();
	}
}
