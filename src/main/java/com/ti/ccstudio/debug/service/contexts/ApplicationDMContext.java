package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.IDspTask;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * Root of a debug session: the engine application, the launch, the threads shown directly under
 * it and the groups (containers). The thread counts and the only visible thread are pushed by
 * ApplicationService and may be read from any thread.
 */
public class ApplicationDMContext extends AbstractCCSDMContext implements IVurtualDMContainer {
	final CCSLaunch launch;
	private volatile IApplication app;
	private final List<ThreadDMContext> threads = new ArrayList<ThreadDMContext>();
	private final List<ContainerXDMContext> containers = new ArrayList<ContainerXDMContext>();
	private volatile String[] threadNames = new String[0];
	private volatile int threadCount;
	private volatile int visibleAndDebuggableCount;
	private volatile ThreadDMContext theOnlyVisibleThread;

	public ApplicationDMContext(String sessionId, String id, IApplication app, CCSLaunch launch) {
		super(sessionId, id, new IDMContext[0]);
		this.app = app;
		this.launch = launch;
	}

	/** The engine application, null after dispose. */
	public IApplication getApplication() {
		return app;
	}

	public CCSLaunch getLaunch() {
		return launch;
	}

	/** The launch's CPU whose full path is the given thread id, or null. */
	public CPUWrapper getCPUWrapper(String threadId) {
		return launch == null ? null : CPUWrapper.find(threadId, launch.getCPUWrappers());
	}

	/** Records the full names of the engine's tasks, in the order the threads will be made. */
	public void initThreadNames(List<IDspTask> tasks) {
		String[] names = new String[tasks.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = tasks.get(i).getFullPathName();
		threadNames = names;
	}

	public String[] getThreadNames() {
		return threadNames.clone();
	}

	public void setThreadContextCount(int count) {
		threadCount = count;
	}

	public int getThreadContextCount() {
		return threadCount;
	}

	public void setVisibleAndDebuggableThreadContextCount(int count) {
		visibleAndDebuggableCount = count;
	}

	public int getVisibleAndDebuggableThreadContextCount() {
		return visibleAndDebuggableCount;
	}

	public void setTheOnlyVisibleThread(ThreadDMContext thread) {
		theOnlyVisibleThread = thread;
	}

	/** The single visible thread, or null when none or several are visible. */
	public ThreadDMContext getTheOnlyVisibleThread() {
		return theOnlyVisibleThread;
	}

	public synchronized void addContainer(ContainerXDMContext container) {
		if (!containers.contains(container))
			containers.add(container);
	}

	public synchronized void removeContainer(ContainerXDMContext container) {
		containers.remove(container);
	}

	/** The group with the given id, or null. */
	public synchronized ContainerXDMContext getContainer(String id) {
		for (ContainerXDMContext c : containers)
			if (c.getId().equals(id))
				return c;
		return null;
	}

	public synchronized ContainerXDMContext[] getContainers() {
		return containers.toArray(new ContainerXDMContext[0]);
	}

	@Override
	public synchronized ContainerXDMContext[] getVisibleContainers() {
		List<ContainerXDMContext> list = new ArrayList<ContainerXDMContext>();
		for (ContainerXDMContext c : containers)
			if (c.isVisible())
				list.add(c);
		return list.toArray(new ContainerXDMContext[0]);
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

	/**
	 * Every thread of the session: those shown directly under the application, then those of
	 * each group. The launch saves the memory blocks of each of them at the end.
	 */
	@Override
	public synchronized ThreadDMContext[] getThreads() {
		List<ThreadDMContext> all = new ArrayList<ThreadDMContext>(threads);
		for (ContainerXDMContext c : containers)
			for (ThreadDMContext t : c.getThreads())
				if (!all.contains(t))
					all.add(t);
		return all.toArray(new ThreadDMContext[0]);
	}

	/** The visible threads shown directly under the application. */
	@Override
	public synchronized ThreadDMContext[] getVisibleThreads() {
		List<ThreadDMContext> list = new ArrayList<ThreadDMContext>();
		for (ThreadDMContext t : threads)
			if (t.isVisible())
				list.add(t);
		return list.toArray(new ThreadDMContext[0]);
	}

	/**
	 * Ends the session's use of the engine application. The threads stay known, so the launch
	 * can still save their memory blocks after shutdown.
	 */
	public void dispose() {
		app = null;
		theOnlyVisibleThread = null;
		threadCount = 0;
		visibleAndDebuggableCount = 0;
	}
}
