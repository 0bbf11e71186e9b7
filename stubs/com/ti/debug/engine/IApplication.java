/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

public interface IApplication {
	/** The target configuration could not be used. */
	class InitializationException extends Exception {
		private static final long serialVersionUID = 1L;

		public InitializationException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Reads the boards and CPUs of a .ccxml. Returns at once; done gets null on success or the
	 * failure, later, on the engine thread. Throws when the application is already configured.
	 */
	ICancelable configure(String ccxmlPath, IObjectEventListener<InitializationException> done) throws InitializationException;

	IDspBoards getDspBoards();

	boolean isConfigured();

	void deConfigure(ISimpleEventListener done);
}
