/*
 * Tracks the target connection status for a thread's execution context and publishes it to the DSF
 * session. The constructor registers connect and disconnect listeners on the task's target
 * connection, then reads the current status once. Each listener callback runs the same refresh.
 * The refresh maps the connection status to a display name, replaces the immutable state snapshot
 * in one assignment, and dispatches a state-changed event for the thread context. The query
 * methods read only that snapshot, so they see either the old state or the new one as a whole.
 */
package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.IDebugFilter;
import com.ti.ccstudio.debug.service.events.StateChangedEvent;
import com.ti.debug.engine.ITargetConnection;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.xpcom.XPCOMException;

import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfSession;

// Context hierarchy, this DMC wraps around ThreadDMC
class NonDebugExecutionDMContext extends ThreadChildDMContext 
    implements ICCSNonDebugExecutionDMContext 
{
	/**
	 * Status text held until the first successful refresh. The initial snapshot pairs it with
	 * CONNECTED, so isConnected reports true until a status has actually been read.
	 */
	private final String EXEC_STATE_UNINITIALIZE = "Uninitialized";
	
    // The reason for the last state change.
    private IRunControl.StateChangeReason  lastEventReason = IRunControl.StateChangeReason.USER_REQUEST;
    
    private ISimpleEventListener onTargetDisconnectedListener = null;
    private ISimpleEventListener onTargetConnectedListener = null;
    
    
    /**
     * Replaced as a whole rather than mutated. Together with volatile, this lets readers on other
     * threads see a matching status and name without locking.
     */
    @ThreadSafe
    private volatile ExecutionState executionState = new ExecutionState(ITargetConnection.ConnectionStatus.CONNECTED, EXEC_STATE_UNINITIALIZE);
    
    /**
     * Subscribing before the first refresh means a connection change between the two calls still
     * triggers a refresh. Refreshing first could miss such a change until the next event.
     */
    public NonDebugExecutionDMContext(ThreadDMContext threadDMContext)  {
        super(threadDMContext, "ExecutionContext"); //$NON-NLS-N$
        
        // Subscribe to events from the core
        subscribeEvents();
        
        // initialize the connection state
        updateRunningState();
    }
    
    /**
     * An XPCOMException is only logged. Any listener not yet added then stays unregistered, and
     * the context keeps whatever status the constructor's refresh reads.
     */
    private void subscribeEvents() {
        try {
            // Both listeners only call updateRunningState, so a connection event and the
            // constructor take the same path.
            onTargetDisconnectedListener = new ISimpleEventListener() {
                public void onEvent() {
                    // Report debug information
                    CCSDebugPlugin.debug("onTargetDisconnectedListener()", IDebugFilter.RUNCONTROL);
                    updateRunningState();
                }
            };
            
            onTargetConnectedListener = new ISimpleEventListener() {
                public void onEvent() {
                    // Report debug information
                    CCSDebugPlugin.debug("onTargetConnectedListener()", IDebugFilter.RUNCONTROL);

                    // Update the running state
                    updateRunningState();
                }
            };
            
            getThreadDMContext().getTask().getTargetConnection().onDisconnected().addISimpleEventListener(onTargetDisconnectedListener);
            getThreadDMContext().getTask().getTargetConnection().onConnected().addISimpleEventListener(onTargetConnectedListener);
        } catch (XPCOMException e) {
            CCSDebugPlugin.debug("subscribeEvents() - XPCOMException", IDebugFilter.RUNCONTROL);
        }
    }   
    
    /**
     * Updates the connection state of the core and fires a state changed event.
     */
    private void updateRunningState() {
        try {
            // Without a live session there is nowhere to dispatch the event, so the snapshot is
            // left unchanged as well.
            DsfSession session = DsfSession.getSession(getSessionId());
            if (session == null)
                return;
            
            String targetStatus = EXEC_STATE_UNINITIALIZE;

            ITargetConnection.ConnectionStatus connectedState = getTask().getTargetConnection().getConnectionStatus2();
            String connectedStateName="";
            // Maps each known status to its display text, for example WAITING_TO_CONNECT becomes
            // "Connecting". Any other value leaves the empty string, which replaces the
            // placeholder once it is assigned after the switch.
            switch (connectedState) {
            case DISCONNECTED:
                connectedStateName = "Disconnected";
                break;
            case DISCONNECTING:
                connectedStateName = "Disconnecting";
                break;
            case CONNECTED:
                connectedStateName = "Connected";
                break;
            case WAITING_TO_CONNECT:
                connectedStateName = "Connecting";
                break;
            default:
                break;
            }
            targetStatus = connectedStateName;
            		
            // A fresh snapshot makes the status and its name change together for concurrent
            // readers.
            executionState = new ExecutionState(connectedState, targetStatus);
            
            // Report debug information
            CCSDebugPlugin.debug("ThreadDMContext.connectedState() to " + executionState.toString(), IDebugFilter.RUNCONTROL);
            
            // Fire a event for the connection state
            session.dispatchEvent(new StateChangedEvent(getThreadDMContext()), null); 
            
        } catch (XPCOMException e) {
            // An XPCOMException while reading the status skips both the snapshot update and the
            // event, so the previous state stays in place.
            CCSDebugPlugin.debug("updateRunningState() - XPCOMException", IDebugFilter.RUNCONTROL);
        }
    }
    
   /** 
    * The immutable execution state of the thread. 
    */
    class ExecutionState {

        /**
         * The current target status name (e.g. "Connected", "Disconnected").
         */
        final String targetStatus;

        /**
         * The connection status of the target.
         */
        final ITargetConnection.ConnectionStatus connectedState;

        ExecutionState(ITargetConnection.ConnectionStatus _connectedState, String _targetStatus) {
            connectedState = _connectedState;
            targetStatus = _targetStatus;
        }

        @Override
        public String toString() {
            // Used in the debug trace, giving for example " status=Connected connected=CONNECTED".
            return " status=" + targetStatus + " connected=" + connectedState;
        }
    }
    
    /**
     * Only CONNECTED counts here. DISCONNECTING and WAITING_TO_CONNECT return false and are
     * reported by their own methods.
     */
    @Override
    public boolean isConnected() {
        if (executionState.connectedState == ITargetConnection.ConnectionStatus.CONNECTED) {
            return true;
        }

        return false;
    }    
    
    @Override
    public boolean isDisconnecting() {
        if (executionState.connectedState == ITargetConnection.ConnectionStatus.DISCONNECTING)
            return true;
        return false;
    }    
    
    @Override
    public boolean isConnecting() {
        if (executionState.connectedState == ITargetConnection.ConnectionStatus.WAITING_TO_CONNECT)
            return true;
        return false;
    }
    

    /**
     * Returns null while connected. Otherwise it returns the mapped name, for example
     * "Disconnected" or "Connecting", or an empty string for an unmapped status.
     */
    @Override
    public String getExtendedState() {
        if (isConnected())
            return null;
        return executionState.targetStatus;
    }
    

    /**
     * No method in this class assigns it, so it stays USER_REQUEST.
     */
    public IRunControl.StateChangeReason getLastEventReason() { return lastEventReason; }
    
    
    /**
     * Fire the state changed event
     */
    private void fireStateChange() {
        // Re-announces the current snapshot without re-reading the target. It does nothing once
        // the session is gone.
        DsfSession session = DsfSession.getSession(getSessionId());
        if (session != null) {
            session.dispatchEvent(new StateChangedEvent(getThreadDMContext()), null);
        }
    }
    
    /**
     * Fire the state changed event
     */
    @Override
    public void fireModelUpdated() {
        // Lets callers outside the class trigger the same event. The stored state is not refreshed
        // first.
        fireStateChange();
    }
}
