package com.ti.ccstudio.debug.service.contexts;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

/**
 * Connection and run state of a thread. Changes are announced with a StateChangedEvent.
 */
public interface ICCSExecutionDMContext extends IRunControl.IExecutionDMContext {
	boolean isConnected();

	boolean isDisconnecting();

	boolean isConnecting();

	/** Null when connected, otherwise a status text such as "Disconnected". */
	String getExtendedState();

	IRunControl.StateChangeReason getLastEventReason();

	/** Fires the StateChangedEvent again, so views re-read the state. */
	void fireModelUpdated();
}
