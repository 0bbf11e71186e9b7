/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine.events.types;

public interface IBooleanEvent {
	void addIBooleanEventListener(IBooleanEventListener l);

	void removeIBooleanEventListener(IBooleanEventListener l);
}
