package com.ti.ccstudio.debug.service.contexts;

/**
 * Execution context of a thread with run control.
 */
public interface ICCSFullExecutionDMContext extends ICCSExecutionDMContext {
	/** True while a program is being loaded. */
	boolean isLoading();
}
