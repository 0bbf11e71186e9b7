package com.ti.ccstudio.debug.launch.init.steps;

import java.util.ArrayList;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;

/**
 * A sequence whose steps are added one by one; steps may still be added while it runs.
 */
public class DynamicSequence extends Sequence {
	private final ArrayList<Step> fSteps = new ArrayList<Step>();

	public DynamicSequence(DsfExecutor executor, RequestMonitor rm) {
		super(executor, rm);
	}

	public synchronized void add(Step step) {
		fSteps.add(step);
	}

	@Override
	public synchronized Step[] getSteps() {
		return fSteps.toArray(new Step[fSteps.size()]);
	}
}
