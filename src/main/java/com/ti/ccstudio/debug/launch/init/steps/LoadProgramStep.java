package com.ti.ccstudio.debug.launch.init.steps;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchAttributes.ATTR_LOAD_PROGRAM_VALUES;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;

/**
 * Loads the program set for the thread's CPU, or only its symbols when the CPU's load program
 * setting is SYBMOLS_ONLY. In run mode a flash program path, when set, replaces the program of
 * the CPUs that have one. Nothing is loaded without a program or where loading is not allowed.
 * A failed load fails with code 20003.
 */
public class LoadProgramStep extends Sequence.Step {
	private final DynamicStepInitData data;

	public LoadProgramStep(DynamicStepInitData data) {
		this.data = data;
	}

	@Override
	public void execute(RequestMonitor rm) {
		ThreadDMContext thread = data.getThread();
		CCSLaunchConfig config = data.getConfig();
		CPUWrapper cpu = thread.getCPUWrapper();
		String program = cpu == null ? null : config.getProgram(cpu);
		CCSLaunch launch = data.getLaunch();
		String flashProgram = launch.getFlashProperties().getProgramPath();
		if (program != null && program.length() > 0 && flashProgram != null && "run".equals(launch.getLaunchMode()))
			program = flashProgram;
		if (program == null || program.length() == 0 || !thread.canLoadProgram()) {
			rm.done();
		} else if (config.getLoadProgram(cpu) == ATTR_LOAD_PROGRAM_VALUES.SYBMOLS_ONLY) {
			thread.loadSymbol(program, BigInteger.ZERO, BigInteger.ZERO, rm);
		} else {
			thread.loadProgram(program, rm);
		}
	}
}
