package com.ti.ccstudio.debug.launch.init.steps;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;

/**
 * Connects the thread's target; a failed connect fails with code 20002.
 */
public class TargetConnectStep extends Sequence.Step {
	private final DynamicStepInitData data;

	public TargetConnectStep(DynamicStepInitData data) {
		this.data = data;
	}

	@Override
	public void execute(RequestMonitor rm) {
		data.getThread().connect(rm);
	}
}
