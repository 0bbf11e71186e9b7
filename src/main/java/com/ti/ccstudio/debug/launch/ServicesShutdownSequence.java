package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.CCSDebugPlugin;

import java.util.ArrayList;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Shuts the services of a launch down in the reverse of their start order. Services that are not
 * found are skipped; a failed shutdown is logged and the others still run. The session is not
 * ended here.
 */
public class ServicesShutdownSequence extends Sequence {
	private final DsfSession fSession;
	private final ArrayList<Step> fSteps = new ArrayList<Step>();
	private DsfServicesTracker fTracker;

	/** @param toShutdown the services in start order; may be null */
	public ServicesShutdownSequence(DsfSession session, ArrayList<Class<?>> toShutdown, RequestMonitor rm) {
		super(session.getExecutor(), rm);
		fSession = session;
		if (toShutdown != null) {
			for (int i = toShutdown.size() - 1; i >= 0; i--) {
				final Class<?> service = toShutdown.get(i);
				fSteps.add(new Step() {
					@Override
					public void execute(RequestMonitor rm) {
						shutdown(service, rm);
					}
				});
			}
		}
		fSteps.add(new Step() {
			@Override
			public void execute(RequestMonitor rm) {
				if (fTracker != null)
					fTracker.dispose();
				rm.done();
			}
		});
	}

	@Override
	public Step[] getSteps() {
		return fSteps.toArray(new Step[fSteps.size()]);
	}

	private void shutdown(Class<?> serviceClass, final RequestMonitor rm) {
		if (fTracker == null)
			fTracker = new DsfServicesTracker(CCSDebugPlugin.getBundleContext(), fSession.getId());
		Object service = fTracker.getService(serviceClass);
		if (!(service instanceof AbstractDsfService)) {
			rm.done();
			return;
		}
		((AbstractDsfService) service).shutdown(new RequestMonitor(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess())
					CCSDebugPlugin.log(getStatus());
				rm.done();
			}
		});
	}
}
