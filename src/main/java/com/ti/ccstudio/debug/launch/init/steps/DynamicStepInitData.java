package com.ti.ccstudio.debug.launch.init.steps;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What the launch steps work on. The thread is null for the steps that concern the whole
 * application. The tracker belongs to the application service: steps must not dispose it.
 */
public class DynamicStepInitData {
	private final ApplicationDMContext appContext;
	private final ThreadDMContext thread;
	private final CCSLaunchConfig config;
	private final DsfSession session;
	private final DsfServicesTracker tracker;

	public DynamicStepInitData(ApplicationDMContext appContext, ThreadDMContext thread, CCSLaunchConfig config,
			DsfSession session, DsfServicesTracker tracker, IProgressMonitor pm) {
		this.appContext = appContext;
		this.thread = thread;
		this.config = config;
		this.session = session;
		this.tracker = tracker;
	}

	public ApplicationDMContext getAppContext() {
		return appContext;
	}

	public ThreadDMContext getThread() {
		return thread;
	}

	public CCSLaunchConfig getConfig() {
		return config;
	}

	public DsfSession getSession() {
		return session;
	}

	public DsfServicesTracker getTracker() {
		return tracker;
	}

	public CCSLaunch getLaunch() {
		return appContext.getLaunch();
	}
}
