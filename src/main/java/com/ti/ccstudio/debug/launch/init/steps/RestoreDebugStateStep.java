package com.ti.ccstudio.debug.launch.init.steps;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;

/**
 * Restores the debug state (breakpoints etc.) the target kept for the thread.
 */
public class RestoreDebugStateStep extends Sequence.Step {
	private final DynamicStepInitData data;

	public RestoreDebugStateStep(DynamicStepInitData data) {
		this.data = data;
	}

	@Override
	public void execute(RequestMonitor rm) {
		data.getThread().restoreDebugState(rm);
	}
}
