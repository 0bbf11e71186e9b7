package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;

import java.util.ArrayList;

/**
 * A CPU of a target configuration (.ccxml).
 */
public class CPUWrapper implements ICPUInfo {
	private final Cpu cpu;
	private final CPUWrapper parent;

	public CPUWrapper(Cpu cpu) {
		this.cpu = cpu;
		parent = cpu.getParent() == null ? null : new CPUWrapper(cpu.getParent());
	}

	/**
	 * Wraps the CPUs of a target configuration, in document order; never null.
	 * 
	 * @param includeAll true for every CPU the debugger knows (non-debug CPUs and routers too),
	 *            false for the debuggable ones only
	 */
	public static CPUWrapper[] newCPUWrappers(String targetConfigFile, boolean includeAll) {
		ArrayList<CPUWrapper> wrappers = new ArrayList<CPUWrapper>();
		for (Cpu cpu : TargetConfigurationManager.INSTANCE.getTargets(targetConfigFile)) {
			CPUWrapper w = new CPUWrapper(cpu);
			if (includeAll || w.isDebuggalbe())
				wrappers.add(w);
		}
		return wrappers.toArray(new CPUWrapper[wrappers.size()]);
	}

	/** The first wrapper with that full path, or null. */
	public static CPUWrapper find(String fullPath, CPUWrapper[] wrappers) {
		if (wrappers != null) {
			for (CPUWrapper w : wrappers) {
				if (w.getFullPath().equals(fullPath))
					return w;
			}
		}
		return null;
	}

	@Override
	public String getFullPath() {
		return cpu.getBoardName() + "/" + cpu.getId();
	}

	@Override
	public String getISA() {
		return cpu.getProcID().toStringProjectType();
	}

	/** The CPU this one sits in (e.g. its router), or null. */
	public CPUWrapper getParent() {
		return parent;
	}

	public Cpu getCpu() {
		return cpu;
	}

	/** False for non-debug CPUs and routers, which the debugger cannot run-control. */
	public boolean isDebuggalbe() {
		return !cpu.isNonDebug() && !cpu.getProcID().isNonDebug() && !cpu.isRouter();
	}

	@Override
	public String toString() {
		return getFullPath();
	}
}
