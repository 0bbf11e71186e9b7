/*
 * Walks the group ids of GroupInfo in their stored order. Only groups marked sync that also exist
 * as containers of the application context are acted on. Their threads are added back to the
 * container as one synchronous set, provided the container accepts them. The step always completes
 * at once.
 */
package com.ti.ccstudio.debug.launch.init.steps;

import com.ti.ccstudio.debug.launch.GroupInfo;
import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;

/**
 * Makes the threads of each group the launch marks synchronized run together as one synchronous
 * group.
 */
public class MakeGroupsSyncStep extends Sequence.Step {
	private final DynamicStepInitData data;
	private final GroupInfo groupInfo;

	public MakeGroupsSyncStep(DynamicStepInitData data, GroupInfo groupInfo) {
		this.data = data;
		this.groupInfo = groupInfo;
	}

	@Override
	public void execute(RequestMonitor rm) {
		for (String groupId : groupInfo.getGroups()) {
			ContainerXDMContext group = groupInfo.isSync(groupId) ? data.getAppContext().getContainer(groupId) : null;
			if (group != null) {
				ThreadDMContext[] threads = group.getThreads();
				// A group of a single thread has nothing to synchronize with, so it is left alone.
				if (threads.length > 1 && group.canAddThreads(threads))
					group.addThreads(threads);
			}
		}
		rm.done();
	}
}
