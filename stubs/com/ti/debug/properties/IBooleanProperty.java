/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.properties;

public interface IBooleanProperty extends IProperty {
	boolean getCurValue();

	void setCurValue(boolean value);
}
