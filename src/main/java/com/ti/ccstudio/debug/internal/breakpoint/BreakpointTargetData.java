package com.ti.ccstudio.debug.internal.breakpoint;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a breakpoint knows about the targets it is tracked on; stored with CCSBreakpoint.setData.
 * A clone shares this object with its original.
 */
public class BreakpointTargetData {
	/**
	 * True while the breakpoint is being replaced by its updated clone: the remove and add
	 * events this causes are not real changes and must be ignored by the trackers.
	 */
	public boolean pendingMarkerUpdate = false;

	private final Set<String> threadIds = ConcurrentHashMap.newKeySet();

	/** Records that the breakpoint is tracked on the thread; false if it already was. */
	public boolean addThread(String threadId) {
		return threadIds.add(threadId);
	}

	public boolean removeThread(String threadId) {
		return threadIds.remove(threadId);
	}

	public boolean isTrackedOn(String threadId) {
		return threadIds.contains(threadId);
	}
}
