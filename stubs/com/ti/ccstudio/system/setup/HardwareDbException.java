/* Stand-in for the target-setup plug-in's HardwareDbException: written from this plug-in's callers. */
package com.ti.ccstudio.system.setup;

/** A target configuration (.ccxml) could not be read. */
public class HardwareDbException extends Exception {
	private static final long serialVersionUID = 1L;

	public HardwareDbException(String message, Throwable cause) {
		super(message, cause);
	}
}
