/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

/** A block of target memory in address units (bytes). */
public interface IDspMemory {
	int getLength();

	void getDspValue(IDspValue into, int index);

	void setDspValue(IDspValue value, int index);
}
