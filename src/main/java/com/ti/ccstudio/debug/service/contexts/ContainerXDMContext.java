package com.ti.ccstudio.debug.service.contexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A group of cores. It holds two memberships: the threads shown in the group
 * (addThread/removeThread) and the threads run-controlled together as one synchronous group
 * (canAddThreads/addThreads/removeThreads). In an autoload group new members get the program of
 * the first member.
 */
public class ContainerXDMContext extends BaseExecutionNodeDMContext implements IVurtualDMContainer {
	private final List<ThreadDMContext> threads = new ArrayList<ThreadDMContext>();
	private final List<ThreadDMContext> syncThreads = new ArrayList<ThreadDMContext>();
	private volatile boolean autoload;
	private volatile boolean automaticallyCreated;

	public ContainerXDMContext(String sessionId, String id, ApplicationDMContext app, IVurtualDMContainer parent) {
		super(sessionId, id, app, parent);
	}

	/** True for a group the debugger made itself, such as the one of the non-debuggable devices. */
	public boolean isAutomaticallyCreated() {
		return automaticallyCreated;
	}

	public void setAutomaticallyCreated(boolean automaticallyCreated) {
		this.automaticallyCreated = automaticallyCreated;
	}

	public boolean isAutoload() {
		return autoload;
	}

	public void setAutoload(boolean autoload) {
		this.autoload = autoload;
	}

	@Override
	public synchronized void addThread(ThreadDMContext thread) {
		if (!threads.contains(thread))
			threads.add(thread);
	}

	@Override
	public synchronized void removeThread(ThreadDMContext thread) {
		threads.remove(thread);
	}

	@Override
	public synchronized ThreadDMContext[] getThreads() {
		return threads.toArray(new ThreadDMContext[0]);
	}

	@Override
	public synchronized ThreadDMContext[] getVisibleThreads() {
		List<ThreadDMContext> list = new ArrayList<ThreadDMContext>();
		for (ThreadDMContext t : threads)
			if (t.isVisible())
				list.add(t);
		return list.toArray(new ThreadDMContext[0]);
	}

	/** Groups hold no groups. */
	@Override
	public ContainerXDMContext[] getVisibleContainers() {
		return new ContainerXDMContext[0];
	}

	/** True if every thread has run control and is not yet synchronized in this group. */
	public synchronized boolean canAddThreads(ThreadDMContext[] toAdd) {
		for (ThreadDMContext t : toAdd)
			if (!t.capableExecutionControl() || syncThreads.contains(t))
				return false;
		return true;
	}

	/** Adds the threads to the synchronous group. */
	public synchronized void addThreads(ThreadDMContext[] toAdd) {
		for (ThreadDMContext t : toAdd)
			if (!syncThreads.contains(t))
				syncThreads.add(t);
	}

	/** Takes the threads out of the synchronous group. */
	public synchronized void removeThreads(ThreadDMContext[] toRemove) {
		syncThreads.removeAll(Arrays.asList(toRemove));
	}

	/** The threads run-controlled together. */
	public synchronized ThreadDMContext[] getSyncThreads() {
		return syncThreads.toArray(new ThreadDMContext[0]);
	}
}
