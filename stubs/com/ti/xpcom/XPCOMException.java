/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.xpcom;

/** A failed engine call. */
public class XPCOMException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XPCOMException(String message) {
		super(message);
	}

	public XPCOMException(String message, Throwable cause) {
		super(message, cause);
	}
}
