/*
 * Saves a CPU-specific container as a cpuSpecific element named by the CPU, and restores it from
 * that element. Each child becomes a nested container element that holds the child type's id and
 * that type's own memento. Restoring looks each type id up in the launch manager, so every child's
 * type must be registered there, and children come back in document order. The module mapping type
 * also uses the static helpers that write and read the nested elements, so both mementos share one
 * child format.
 */
package com.ti.ccstudio.debug.sourcelookup;

import com.ti.ccstudio.debug.CCSDebugMessages;
import com.ti.ccstudio.debug.CCSDebugPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Factory for the {@link CPUSpecificContainer}; memento
 * <code>&lt;cpuSpecific name="cpu full path"&gt;&lt;container typeId=".." memento=".."/&gt;...&lt;/cpuSpecific&gt;</code>,
 * one container element per child, in order.
 */
public class CPUSpecificSourceContainerType extends AbstractSourceContainerTypeDelegate {

	private static final String ELEMENT_CPU = "cpuSpecific";
	private static final String ATTR_NAME = "name";
	private static final String ELEMENT_CONTAINER = "container";
	private static final String ATTR_TYPE = "typeId";
	private static final String ATTR_MEMENTO = "memento";

	public ISourceContainer createSourceContainer(String memento) throws CoreException {
		Element root = parseDocument(memento);
		if (!ELEMENT_CPU.equals(root.getNodeName())) {
			// abort throws a CoreException, so an unknown root tag stops here and the name is
			// never read.
			abort(CCSDebugMessages.CPUSpecificSourceContainerType_InvalidMemento, null);
		}
		String name = root.getAttribute(ATTR_NAME);
		// getAttribute gives an empty string, not null, when the attribute is absent, so this test
		// covers both a missing and an empty name.
		if (name.length() == 0) {
			abort(CCSDebugMessages.CPUSpecificSourceContainerType_MappingExpected, null);
		}
		CPUSpecificContainer container = new CPUSpecificContainer(name);
		container.setSourceContainers(readChildren(root, CCSDebugMessages.CPUSpecificSourceContainerType_TypeExpected,
				CCSDebugMessages.CPUSpecificSourceContainerType_MementoExpected));
		return container;
	}

	public String getMemento(ISourceContainer container) throws CoreException {
		Document document = newDocument();
		Element root = document.createElement(ELEMENT_CPU);
		root.setAttribute(ATTR_NAME, ((CPUSpecificContainer) container).getCPUName());
		writeChildren(root, container.getSourceContainers());
		document.appendChild(root);
		return serializeDocument(document);
	}

	/** Appends one container element (type id and memento) per child. */
	static void writeChildren(Element parent, ISourceContainer[] children) throws CoreException {
		for (ISourceContainer child : children) {
			ISourceContainerType type = child.getType();
			Element e = parent.getOwnerDocument().createElement(ELEMENT_CONTAINER);
			e.setAttribute(ATTR_TYPE, type.getId());
			// The child's memento is itself serialized XML, stored here as an attribute value that
			// the serializer escapes.
			e.setAttribute(ATTR_MEMENTO, type.getMemento(child));
			parent.appendChild(e);
		}
	}

	/** Restores the children written by {@link #writeChildren} through their registered types. */
	static ISourceContainer[] readChildren(Element parent, String typeExpected, String mementoExpected) throws CoreException {
		List<ISourceContainer> children = new ArrayList<ISourceContainer>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Whitespace text between elements and any element with another tag are skipped rather
			// than rejected.
			if (node.getNodeType() != Node.ELEMENT_NODE || !ELEMENT_CONTAINER.equals(node.getNodeName())) {
				continue;
			}
			Element e = (Element) node;
			ISourceContainerType type = DebugPlugin.getDefault().getLaunchManager().getSourceContainerType(e.getAttribute(ATTR_TYPE));
			if (type == null) {
				// The unresolved id is appended to the message so the failing entry can be told
				// apart.
				throw error(typeExpected + " " + e.getAttribute(ATTR_TYPE));
			}
			String memento = e.getAttribute(ATTR_MEMENTO);
			if (memento.length() == 0) {
				throw error(mementoExpected);
			}
			// Each child's own type parses its memento, so a failure inside a nested child
			// propagates from here.
			children.add(type.createSourceContainer(memento));
		}
		return children.toArray(new ISourceContainer[children.size()]);
	}

	private static CoreException error(String message) {
		return new CoreException(new Status(IStatus.ERROR, CCSDebugPlugin.PLUGIN_ID, message));
	}
}
