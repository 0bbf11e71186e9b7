package com.ti.ccstudio.debug.service.contexts;

/**
 * Execution context of a device without run control: only its connection state is tracked.
 */
public interface ICCSNonDebugExecutionDMContext extends ICCSExecutionDMContext {
}
