package com.ti.ccstudio.debug.service.contexts.modules;

import com.ti.ccstudio.debug.internal.modules.IPartInitData;
import com.ti.ccstudio.debug.service.contexts.ModuleDMContext;
import com.ti.ccstudio.debug.service.contexts.ModulesDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.debug.engine.ISymbolPackage;

/**
 * A node of a module's tree. Children are built on first use: {@link #initialzeHasChildren()}
 * runs first, then {@link #initialze()}, which by default asks the root to build them.
 */
public abstract class Element implements IElement, Cloneable {
	private static final Element[] NONE = new Element[0];
	private final String name;
	private Element parent;
	protected int imageId;
	protected boolean hasChildren;
	protected Element[] children;
	private boolean hasChildrenKnown;
	private boolean initialized;

	protected Element(String name, Element parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public Element getParent() {
		return parent;
	}

	public int getImageId() {
		return imageId;
	}

	public RootElement getRoot() {
		Element e = this;
		while (e.parent != null)
			e = e.parent;
		return (RootElement) e;
	}

	public ModuleDMContext getModuleDMContext() {
		return getRoot().getModuleDMContext();
	}

	/** The modules context of the thread this module is loaded on. */
	public ModulesDMContext getModuleManager() {
		return (ModulesDMContext) getModuleDMContext().getParents()[0];
	}

	public ThreadDMContext getThreadDMContext() {
		return getModuleManager().getThreadDMContext();
	}

	public ISymbolPackage getSymbolPackage() {
		return getRoot().getSymbolPackage();
	}

	public synchronized boolean hasChildren() {
		if (!hasChildrenKnown) {
			hasChildrenKnown = true;
			initialzeHasChildren();
		}
		return hasChildren;
	}

	public synchronized Element[] getChildren() {
		if (!initialized) {
			hasChildren();
			initialized = true;
			initialze();
			if (children == null)
				children = NONE;
			hasChildren = children.length > 0;
		}
		return children;
	}

	/** Sets {@link #hasChildren}; by default by building the children. */
	protected void initialzeHasChildren() {
		hasChildren = getChildren().length > 0;
	}

	/** Fills {@link #children}. */
	protected void initialze() {
		children = getRoot().buildChildren(this);
	}

	public String getPropertiesString() {
		return "Name: " + name;
	}

	public IPartInitData[] getOpenPartData() {
		return new IPartInitData[0];
	}

	/** A copy of this node (its fields, not its children) under newParent. */
	public Element cloneShallow(Element newParent) {
		try {
			Element copy = (Element) clone();
			copy.parent = newParent;
			copy.children = null;
			copy.hasChildren = copy.hasChildrenKnown = copy.initialized = false;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Disposes the subtree once; afterwards the node has no children. */
	public synchronized void dispose() {
		if (children != null)
			for (Element child : children)
				child.dispose();
		children = NONE;
		hasChildren = false;
		hasChildrenKnown = initialized = true;
	}
}
