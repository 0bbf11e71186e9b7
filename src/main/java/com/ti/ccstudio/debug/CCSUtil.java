package com.ti.ccstudio.debug;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.FrameDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Static helpers shared by the launch and breakpoint code.
 */
public final class CCSUtil {

	/** Tells which debug context is the active one. */
	public interface ICCSDebugContextProvider {
		/** The selected stack frame, or null. */
		FrameDMContext getActiveStackframe();

		/** The selected thread, or null. */
		ThreadDMContext getActiveThread();
	}

	/**
	 * Without a UI there is no selection: the active thread is the only visible thread of the
	 * active launch, and the active frame is that thread's innermost frame, if it has run control.
	 */
	private static final ICCSDebugContextProvider DEFAULT_PROVIDER = new ICCSDebugContextProvider() {
		@Override
		public FrameDMContext getActiveStackframe() {
			ThreadDMContext thread = getActiveThread();
			return thread == null || !thread.capableExecutionControl() ? null : new FrameDMContext(thread.getStackDMContext(), 0);
		}

		@Override
		public ThreadDMContext getActiveThread() {
			CCSLaunch launch = CCSLaunch.getActiveCCSLaunch();
			ApplicationDMContext app = launch == null ? null : launch.getApplicationDMContext();
			return app == null ? null : app.getTheOnlyVisibleThread();
		}
	};

	private CCSUtil() {
	}

	public static ICCSDebugContextProvider getDebugContextProvider() {
		return DEFAULT_PROVIDER;
	}

	/**
	 * The debuggable CPUs (neither non-debug nor routers) whose ISA is the ISA family of the
	 * project's device, ignoring case. None if the project has no device.
	 */
	public static List<Cpu> findMatchingTargets(List<Cpu> cpus, IProject project) {
		List<Cpu> matched = new ArrayList<Cpu>();
		Device device = project == null ? null : ProjectCoreUtils.getDevice(project);
		if (device == null)
			return matched;
		String isa = device.getISAFamily().getNameForDebugger();
		for (Cpu cpu : cpus) {
			if (cpu.getProcID().isNonDebug() || cpu.isRouter())
				continue;
			if (cpu.getProcID().toStringProjectType().equalsIgnoreCase(isa))
				matched.add(cpu);
		}
		return matched;
	}
}
