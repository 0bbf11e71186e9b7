package com.ti.ccstudio.debug.service.contexts.modules;

import com.ti.ccstudio.debug.internal.modules.IPartInitData;

/**
 * A node of the Modules view. Children are built on first use.
 */
public interface IElement {
	String getName();

	int getImageId();

	boolean hasChildren();

	IElement[] getChildren();

	/** Text for the properties pane. */
	String getPropertiesString();

	/** The views to open for this node (source editor, disassembly, memory). */
	IPartInitData[] getOpenPartData();

	/** Releases this node and its subtree. */
	void dispose();
}
