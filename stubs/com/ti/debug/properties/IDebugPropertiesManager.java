/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.properties;

import java.util.Map;

public interface IDebugPropertiesManager {
	/** A new property set for the ISA; device properties of the same name set the defaults. */
	IDebugProperties getDebugPropertiesWithAttribute(String name, String isa, Map<String, String> deviceProperties);
}
