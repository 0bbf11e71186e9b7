package com.ti.ccstudio.debug.example;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchesListener2;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.launch.AttributeUtil;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchAttributes;
import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.launch.LaunchConfigurationFactory;
import com.ti.ccstudio.debug.launch.LaunchValidationException;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/**
 * Plays the host's part, as the IDE would: boots the platform, creates a launch configuration for a
 * .ccxml, sets each CPU's program (the file named after the CPU id beside the .ccxml, if there is one),
 * launches it through the launch manager, prints what the session shows and terminates it.
 */
public final class Example {
	private Example() {
	}

	public static void main(String[] args) throws Exception {
		Host.boot();
		File ccxml = new File(args.length > 0 ? args[0] : "example/sample/board.ccxml").getAbsoluteFile();
		ILaunchConfiguration config = createConfiguration("example", ccxml);
		CCSLaunch launch = launch(config, "debug");
		ApplicationService app = service(launch);
		System.out.println("Session " + launch.getSession().getId() + " of " + config.getName());
		for (ThreadDMContext thread : Example.<ThreadDMContext[]>query(launch, app::getCpuBeingDebugged)) {
			String group = thread.getGroup() instanceof ContainerXDMContext
					? ", in group " + ((ContainerXDMContext) thread.getGroup()).getDisplayName()
							+ (((ContainerXDMContext) thread.getGroup()).isVisible() ? "" : " (hidden)")
					: "";
			System.out.println("  CPU " + thread.getId() + (thread.isVisible() ? "" : " (hidden)")
					+ (thread.capableExecutionControl() ? "" : " (non-debug)") + group
					+ ", symbol files: " + thread.getModulesDMContext().getNumSymbolFiles());
		}
		for (ContainerXDMContext group : Example.<ContainerXDMContext[]>query(launch,
				rm -> app.getVisibleContainers(app.getApplcationDMContext(), rm))) {
			System.out.println("  Group " + group.getDisplayName() + ": " + group.getThreads().length + " CPU(s)");
		}
		CountDownLatch ended = new CountDownLatch(1);
		ILaunchesListener2 listener = new ILaunchesListener2() {
			@Override
			public void launchesTerminated(ILaunch[] launches) {
				if (Arrays.asList(launches).contains(launch)) {
					ended.countDown();
				}
			}
			@Override
			public void launchesRemoved(ILaunch[] launches) {
			}
			@Override
			public void launchesAdded(ILaunch[] launches) {
			}
			@Override
			public void launchesChanged(ILaunch[] launches) {
			}
		};
		// The launch's terminate notice reaches the launch manager through DebugPlugin.asyncExec, whose job
		// runs only while a debug event listener is registered, as the IDE's debug views always are.
		IDebugEventSetListener views = events -> {
		};
		DebugPlugin.getDefault().addDebugEventListener(views);
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(listener);
		launch.terminate();
		ended.await();
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(listener);
		DebugPlugin.getDefault().removeDebugEventListener(views);
		System.out.println("Terminated: " + launch.isTerminated());
		Host.shutdown();
	}

	/** Creates (or finds) the launch configuration of a .ccxml and sets each CPU's program. */
	public static ILaunchConfiguration createConfiguration(String name, File ccxml) throws Exception {
		LaunchValidationException[] cause = new LaunchValidationException[1];
		ILaunchConfiguration[] configs = LaunchConfigurationFactory.INSTANCE.getLaunchConfiguration(name,
				new Path(ccxml.getPath()), true, cause);
		if (configs == null) {
			throw cause[0];
		}
		ILaunchConfigurationWorkingCopy wc = configs[0].getWorkingCopy();
		CCSLaunchConfigWorkingCopy ccs = new CCSLaunchConfigWorkingCopy(wc);
		for (CPUWrapper cpu : CPUWrapper.newCPUWrappers(ccxml.getPath(), false)) {
			File program = new File(ccxml.getParentFile(), cpu.getCpu().getId() + ".txt");
			if (program.exists()) {
				AttributeUtil.set(wc, ccs.makeAttributeComposite(cpu.getFullPath(), CCSLaunchAttributes.ATTR_PROGRAM),
						program.getPath());
			}
		}
		return wc.doSave();
	}

	/** Launches through the launch manager; the delegate returns once the session is initialized. */
	public static CCSLaunch launch(ILaunchConfiguration config, String mode) throws Exception {
		return (CCSLaunch) config.launch(mode, null);
	}

	/** The session's ApplicationService, found as the UI finds it. */
	public static ApplicationService service(CCSLaunch launch) {
		DsfServicesTracker tracker = new DsfServicesTracker(CCSDebugPlugin.getBundleContext(),
				launch.getSession().getId());
		return tracker.getService(ApplicationService.class);
	}

	/** Runs a request on the session executor and waits for its data. */
	public static <V> V query(CCSLaunch launch, Consumer<DataRequestMonitor<V>> request) throws Exception {
		Query<V> query = new Query<V>() {
			@Override
			protected void execute(DataRequestMonitor<V> rm) {
				request.accept(rm);
			}
		};
		launch.getSession().getExecutor().execute(query);
		return query.get();
	}
}
