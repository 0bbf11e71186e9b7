/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.types.IBooleanEventListener;
import com.ti.debug.engine.events.types.ISimpleEvent;

public interface ITargetConnection {
	enum ConnectionStatus {
		DISCONNECTED, DISCONNECTING, CONNECTED, WAITING_TO_CONNECT
	}

	ConnectionStatus getConnectionStatus2();

	boolean disconnectCapable();

	/** done gets true once connected. */
	void targetConnect(IBooleanEventListener done);

	void restoreDebugState();

	ISimpleEvent onConnected();

	ISimpleEvent onDisconnected();
}
