/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine.events.types;

public interface ISimpleEvent {
	void addISimpleEventListener(ISimpleEventListener l);

	void removeISimpleEventListener(ISimpleEventListener l);
}
