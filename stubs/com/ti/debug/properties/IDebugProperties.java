/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.properties;

/** Settings text: one "name=value" line per property. */
public interface IDebugProperties {
	/** null if the name is unknown. */
	IProperty getProperty(String name);

	boolean isModuleProperty(String module, String property);

	void restoreDefault();

	/** Sets the defaults (and values) of the named properties. */
	void loadDefaultSettings(String settings);

	/** Sets the values of the named properties; others keep theirs. */
	void loadSettings(String settings);

	String saveSettings();
}
