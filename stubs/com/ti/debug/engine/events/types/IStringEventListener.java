/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine.events.types;

/** Gets the error text of a request: null or "" means success. */
public interface IStringEventListener {
	void onEvent(String data);
}
