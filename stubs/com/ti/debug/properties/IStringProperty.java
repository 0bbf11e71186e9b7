/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.properties;

public interface IStringProperty extends IProperty {
	String getCurValue();

	void setCurValue(String value);
}
