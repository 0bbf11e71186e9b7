/*
 * Tracks the target connection status of a thread's task and reports each change to the DSF
 * session as a StateChangedEvent. The constructor registers one listener for both connect and
 * disconnect events, then reads the status once, so the cached value is current before any event
 * arrives. updateState is the only writer of status. The query methods only read that cached
 * value.
 */
package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.internal.SyncRequestTracker;
import com.ti.ccstudio.debug.service.events.StateChangedEvent;
import com.ti.debug.engine.ITargetConnection;
import com.ti.debug.engine.ITargetConnection.ConnectionStatus;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.xpcom.XPCOMException;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Execution context of a thread with run control. It follows the task's connection and sends a
 * StateChangedEvent for the thread on every change.
 */
public class FullExecutionDMContext extends ThreadChildDMContext implements ICCSFullExecutionDMContext {
	/**
	 * Volatile so that a value written from a listener callback is seen by readers on other
	 * threads.
	 */
	private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
	private volatile IRunControl.StateChangeReason lastEventReason = IRunControl.StateChangeReason.USER_REQUEST;

	public FullExecutionDMContext(ThreadDMContext thread) {
		super(thread, "ExecutionContext");
		ISimpleEventListener listener = new ISimpleEventListener() {
			@Override
			public void onEvent() {
				updateState();
			}
		};
		// If the engine throws while registering, later connection events may not reach this
		// context, but the status is still read once below.
		try {
			ITargetConnection connection = getTask().getTargetConnection();
			connection.onConnected().addISimpleEventListener(listener);
			connection.onDisconnected().addISimpleEventListener(listener);
		} catch (XPCOMException e) {
		}
		updateState();
	}

	/**
	 * On an engine error the previous status is kept and no event is sent.
	 */
	private void updateState() {
		try {
			status = getTask().getTargetConnection().getConnectionStatus2();
		} catch (XPCOMException e) {
			return;
		}
		fireModelUpdated();
	}

	@Override
	public boolean isConnected() {
		return status == ConnectionStatus.CONNECTED;
	}

	@Override
	public boolean isDisconnecting() {
		return status == ConnectionStatus.DISCONNECTING;
	}

	@Override
	public boolean isConnecting() {
		return status == ConnectionStatus.WAITING_TO_CONNECT;
	}

	@Override
	public String getExtendedState() {
		// For example, WAITING_TO_CONNECT gives "Connecting", and any status not listed, including
		// DISCONNECTED, gives "Disconnected".
		switch (status) {
		case CONNECTED:
			return null;
		case DISCONNECTING:
			return "Disconnecting";
		case WAITING_TO_CONNECT:
			return "Connecting";
		default:
			return "Disconnected";
		}
	}

	@Override
	public IRunControl.StateChangeReason getLastEventReason() {
		return lastEventReason;
	}

	/** True while program loads requested through the debugger are outstanding. */
	@Override
	public boolean isLoading() {
		// The count is not tied to this thread, so a pending load on any thread makes this true.
		return SyncRequestTracker.getTracker().getCount(SyncRequestTracker.RTYPE.loadProgram) > 0;
	}

	@Override
	public void fireModelUpdated() {
		// The session may already be gone, for example after shutdown; the event is then dropped.
		DsfSession session = DsfSession.getSession(getSessionId());
		if (session != null)
			session.dispatchEvent(new StateChangedEvent(getThreadDMContext()), null);
	}
}
