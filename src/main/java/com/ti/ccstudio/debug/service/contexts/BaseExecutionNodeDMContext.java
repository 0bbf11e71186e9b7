package com.ti.ccstudio.debug.service.contexts;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * A node of the application's virtual tree: a thread or a group. Its parent is the application,
 * so equality never depends on the group it is currently shown in. It starts visible, in the
 * initial group, without adding itself to that group.
 */
public abstract class BaseExecutionNodeDMContext extends AbstractCCSDMContext {
	private final ApplicationDMContext app;
	private volatile IVurtualDMContainer group;
	private volatile boolean visible = true;
	private volatile String displayName;

	public BaseExecutionNodeDMContext(String sessionId, String id, ApplicationDMContext app,
			IVurtualDMContainer initialGroup) {
		super(sessionId, id, new IDMContext[] { app });
		this.app = app;
		this.group = initialGroup;
	}

	public ApplicationDMContext getApplicationDMContext() {
		return app;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public IVurtualDMContainer getGroup() {
		return group;
	}

	public void setGroup(IVurtualDMContainer group) {
		this.group = group;
	}

	/** The display name, the id until one is set. */
	public String getDisplayName() {
		return displayName != null ? displayName : getId();
	}

	public void setDisplayName(String name) {
		displayName = name;
	}
}
