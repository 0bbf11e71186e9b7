/*
 * Turns the library source container into a librarySource memento and back. The memento carries no
 * attributes, so every container gives the same text and parsing it yields a fresh container.
 */
package com.ti.ccstudio.debug.sourcelookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Factory for the {@link CCSLibrarySourceContainer}; memento <code>&lt;librarySource/&gt;</code>.
 */
public class CCSLibrarySourceContainerType extends AbstractSourceContainerTypeDelegate {

	private static final String ELEMENT_LIBRARY_SOURCE = "librarySource";

	public ISourceContainer createSourceContainer(String memento) throws CoreException {
		// Like the other library type, a root tag other than librarySource yields null.
		Element element = parseDocument(memento);
		return ELEMENT_LIBRARY_SOURCE.equals(element.getNodeName()) ? new CCSLibrarySourceContainer() : null;
	}

	/**
	 * The container argument is not read. The memento is only the empty root element, which
	 * createSourceContainer matches by tag name.
	 */
	public String getMemento(ISourceContainer container) throws CoreException {
		Document document = newDocument();
		document.appendChild(document.createElement(ELEMENT_LIBRARY_SOURCE));
		return serializeDocument(document);
	}
}
