/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

public interface ILValue {
	boolean hasValue();

	IValue getValue();

	boolean hasLocation();

	ILocation getLocation();
}
