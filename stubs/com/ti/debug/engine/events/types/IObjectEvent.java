/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine.events.types;

public interface IObjectEvent<T> {
	void addIObjectEventListener(IObjectEventListener<T> l);

	void removeIObjectEventListener(IObjectEventListener<T> l);
}
