package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import java.util.ArrayList;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Starts the DSF services of a launch and then the debugger: the target configuration is
 * configured, the threads are made, connected and loaded. Stops early when the progress monitor
 * is canceled.
 */
public class ServicesInitSequence extends Sequence {
	/** The services started, in start order; the launch shuts them down in reverse. */
	ArrayList<Class<?>> toShutdown = new ArrayList<Class<?>>();

	private final DsfSession fSession;
	private final CCSLaunch fLaunch;
	private final IProgressMonitor fPm;
	private ApplicationService fApplicationService;

	private final Step[] fSteps = new Step[] { new Step() {
		@Override
		public void execute(RequestMonitor rm) {
			if (canceled(rm))
				return;
			fApplicationService = new ApplicationService(fSession, fLaunch);
			fApplicationService.initialize2(new RequestMonitor(getExecutor(), rm) {
				@Override
				protected void handleSuccess() {
					toShutdown.add(ApplicationService.class);
					super.handleSuccess();
				}
			}, fPm);
		}
	}, new Step() {
		@Override
		public void execute(RequestMonitor rm) {
			if (canceled(rm))
				return;
			fApplicationService.getCpuBeingDebugged(new DataRequestMonitor<ThreadDMContext[]>(getExecutor(), rm) {
				@Override
				protected void handleSuccess() {
					fLaunch.setInitialzedDebugger();
					super.handleSuccess();
				}
			});
		}
	} };

	public ServicesInitSequence(DsfSession session, CCSLaunch launch, IProgressMonitor pm, RequestMonitor rm) {
		super(session.getExecutor(), rm);
		fSession = session;
		fLaunch = launch;
		fPm = pm;
	}

	@Override
	public Step[] getSteps() {
		return fSteps;
	}

	private boolean canceled(RequestMonitor rm) {
		if (fPm == null || !fPm.isCanceled())
			return false;
		rm.setStatus(Status.CANCEL_STATUS);
		rm.done();
		return true;
	}
}
