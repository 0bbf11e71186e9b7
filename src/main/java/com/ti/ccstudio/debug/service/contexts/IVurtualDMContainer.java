package com.ti.ccstudio.debug.service.contexts;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * A node of the virtual view that holds threads: the application or a group.
 */
public interface IVurtualDMContainer extends IDMContext {
	void addThread(ThreadDMContext thread);

	void removeThread(ThreadDMContext thread);

	ThreadDMContext[] getThreads();

	ThreadDMContext[] getVisibleThreads();

	ContainerXDMContext[] getVisibleContainers();
}
