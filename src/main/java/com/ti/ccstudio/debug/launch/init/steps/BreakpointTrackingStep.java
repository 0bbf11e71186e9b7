/*
 * Runs once per thread during launch init. For a thread that can control execution, it registers a
 * Tracker with the platform breakpoint manager. It then feeds every existing CCS-model breakpoint
 * through the same add path, so old and new breakpoints record this thread alike. The Tracker
 * keeps each CCSBreakpoint's BreakpointTargetData in step with this thread's id. It unregisters
 * itself on its first callback after the thread is disposed. The step completes at once in every
 * case.
 */
package com.ti.ccstudio.debug.launch.init.steps;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.internal.breakpoint.BreakpointTargetData;
import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * Starts tracking the platform's CCS breakpoints on a thread with run control: each breakpoint's
 * BreakpointTargetData records the threads it applies to, kept current as breakpoints are added
 * and removed, until the thread is disposed. The remove and add of a breakpoint being replaced by
 * its updated clone (pendingMarkerUpdate) are ignored.
 */
public class BreakpointTrackingStep extends Sequence.Step {
	private final DynamicStepInitData data;

	public BreakpointTrackingStep(DynamicStepInitData data) {
		this.data = data;
	}

	@Override
	public void execute(RequestMonitor rm) {
		ThreadDMContext thread = data.getThread();
		// Threads without execution control get no tracker; the step only completes for them.
		if (thread.capableExecutionControl()) {
			IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
			Tracker tracker = new Tracker(thread);
			manager.addBreakpointListener(tracker);
			// Replaying the breakpoints that already exist through breakpointAdded gives them this
			// thread's id, just as later additions will get it.
			for (IBreakpoint bp : manager.getBreakpoints(CCSDebugPlugin.ID_CCS_DEBUG_MODEL))
				tracker.breakpointAdded(bp);
		}
		rm.done();
	}

	private static class Tracker implements IBreakpointListener {
		private final ThreadDMContext thread;

		Tracker(ThreadDMContext thread) {
			this.thread = thread;
		}

		/**
		 * This is the only place the listener is removed, and it runs at the start of every
		 * callback. A disposed thread's tracker therefore stays registered until the next
		 * breakpoint event.
		 */
		private boolean ended() {
			if (!thread.isDisposed())
				return false;
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
			return true;
		}

		@Override
		public void breakpointAdded(IBreakpoint breakpoint) {
			if (ended() || !(breakpoint instanceof CCSBreakpoint))
				return;
			CCSBreakpoint bp = (CCSBreakpoint) breakpoint;
			try {
				BreakpointTargetData bpData = (BreakpointTargetData) bp.getData();
				// A breakpoint with no data yet gets a fresh BreakpointTargetData attached, so the
				// thread id has somewhere to live.
				if (bpData == null) {
					bpData = new BreakpointTargetData();
					bp.setData(bpData);
				}
				if (!bpData.pendingMarkerUpdate)
					bpData.addThread(thread.getId());
			} catch (CoreException e) {
				CCSDebugPlugin.log(e);
			}
		}

		@Override
		public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
			if (ended() || !(breakpoint instanceof CCSBreakpoint))
				return;
			try {
				BreakpointTargetData bpData = (BreakpointTargetData) ((CCSBreakpoint) breakpoint).getData();
				// No data means this thread was never recorded on the breakpoint, so there is
				// nothing to remove.
				if (bpData != null && !bpData.pendingMarkerUpdate)
					bpData.removeThread(thread.getId());
			} catch (CoreException e) {
				CCSDebugPlugin.log(e);
			}
		}

		@Override
		public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
			// A change does not alter which threads a breakpoint applies to. The call only lets
			// the tracker unregister once the thread is disposed.
			ended();
		}
	}
}
