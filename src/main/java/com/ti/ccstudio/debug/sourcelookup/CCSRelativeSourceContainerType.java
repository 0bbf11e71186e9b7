/*
 * Stores a relative source container's four path strings as attributes of one relativeSource
 * element and rebuilds the container from them. Both methods share the attribute name constants,
 * so a memento written by getMemento reads back with the same values.
 */
package com.ti.ccstudio.debug.sourcelookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Factory for the {@link CCSRelativeSourceContainer}; memento
 * <code>&lt;relativeSource userPath=".." modulePath=".." elementDirPath=".." elementFilePath=".."/&gt;</code>.
 */
public class CCSRelativeSourceContainerType extends AbstractSourceContainerTypeDelegate {

	private static final String ELEMENT_RELATIVE_SOURCE = "relativeSource";
	private static final String ATTR_USER_PATH = "userPath";
	private static final String ATTR_MODULE_PATH = "modulePath";
	private static final String ATTR_DIR_PATH = "elementDirPath";
	private static final String ATTR_FILE_PATH = "elementFilePath";

	public ISourceContainer createSourceContainer(String memento) throws CoreException {
		// A root tag other than relativeSource yields null; absent attributes read as "".
		Element e = parseDocument(memento);
		if (!ELEMENT_RELATIVE_SOURCE.equals(e.getNodeName())) {
			return null;
		}
		// The attributes go in the order element dir, element file, module, user, which is not the
		// order getMemento writes them. All four are strings, so a swap here would still compile;
		// check it against the constructor when editing either side.
		return new CCSRelativeSourceContainer(e.getAttribute(ATTR_DIR_PATH), e.getAttribute(ATTR_FILE_PATH),
				e.getAttribute(ATTR_MODULE_PATH), e.getAttribute(ATTR_USER_PATH));
	}

	public String getMemento(ISourceContainer container) throws CoreException {
		// Only a CCSRelativeSourceContainer may be passed; any other container type fails this
		// cast with a ClassCastException.
		CCSRelativeSourceContainer relative = (CCSRelativeSourceContainer) container;
		Document document = newDocument();
		Element e = document.createElement(ELEMENT_RELATIVE_SOURCE);
		e.setAttribute(ATTR_USER_PATH, relative.getUserPath());
		e.setAttribute(ATTR_MODULE_PATH, relative.getModulePath());
		e.setAttribute(ATTR_DIR_PATH, relative.getElementDirPath());
		e.setAttribute(ATTR_FILE_PATH, relative.getElementFilePath());
		document.appendChild(e);
		return serializeDocument(document);
	}
}
