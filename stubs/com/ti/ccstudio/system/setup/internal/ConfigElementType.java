/* Stand-in for the target-setup plug-in's ConfigElementType: written from this plug-in's callers. */
package com.ti.ccstudio.system.setup.internal;

/** The kinds of element a target configuration shows. */
public enum ConfigElementType {
	CONNECTION, SUBPATH, CPU, ROUTER, NON_DEBUG_CPU, BYPASSED_CPU, NO_DRIVER
}
