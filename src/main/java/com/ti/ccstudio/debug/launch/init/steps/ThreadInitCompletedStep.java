package com.ti.ccstudio.debug.launch.init.steps;

import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;

/**
 * Ends a thread's initialization: the thread is hidden when the launch shows only some cores
 * (a compact view listing the visible ones, or only the cores with a program).
 */
public class ThreadInitCompletedStep extends Sequence.Step {
	private final DynamicStepInitData data;

	public ThreadInitCompletedStep(DynamicStepInitData data) {
		this.data = data;
	}

	@Override
	public void execute(RequestMonitor rm) {
		ThreadDMContext thread = data.getThread();
		CCSLaunchConfig config = data.getConfig();
		List<String> visible = config.getVisibleThreads();
		boolean hide = !visible.isEmpty() && !visible.contains(thread.getId());
		if (!hide && config.getShowOnlyCoresWithPrograms()) {
			CPUWrapper cpu = thread.getCPUWrapper();
			String program = cpu == null ? null : config.getProgram(cpu);
			hide = program == null || program.length() == 0;
		}
		ApplicationService service = hide ? data.getTracker().getService(ApplicationService.class) : null;
		if (service != null)
			service.hideThreadDMContexts(Collections.singleton(thread));
		rm.done();
	}
}
