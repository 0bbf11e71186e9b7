package com.ti.ccstudio.debug;

/**
 * A callback that receives its input in {@link #result} and runs safely: a failure of
 * {@link #safeRun()} is logged, never thrown to the caller.
 */
public abstract class SafeRunnable implements Runnable {
	/** The value handed to the callback, e.g. the breakpoint that replaced the original one. */
	public Object result;

	@Override
	public void run() {
		try {
			safeRun();
		} catch (Exception e) {
			CCSDebugPlugin.log(e);
		}
	}

	protected abstract void safeRun() throws Exception;
}
