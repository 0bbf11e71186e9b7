/*
 * Turns the device library source container into a persisted XML memento and back. getMemento
 * writes a document whose only content is an empty deviceLibrarySource element, and
 * createSourceContainer accepts that element back. The container therefore saves no state of its
 * own, and each restore yields a fresh CCSDeviceLibraryContainer.
 */
package com.ti.ccstudio.debug.sourcelookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Factory for the {@link CCSDeviceLibraryContainer}. 
 *
 */
public class CCSDeviceLibraryContainerType extends
		AbstractSourceContainerTypeDelegate {

	/**
	 * Tag name of the container of CCS's device library
	 */
	private static final String ELEMENT_DEVICE_LIBRARY_SOURCE = "deviceLibrarySource";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.core.sourcelookup.ISourceContainerTypeDelegate#createSourceContainer
	 * (java.lang.String)
	 */
	public ISourceContainer createSourceContainer(String memento)
			throws CoreException {
		Node node = parseDocument(memento);
		// A root that is not an element named deviceLibrarySource falls through to null instead of
		// throwing.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element element = (Element) node;
			if (ELEMENT_DEVICE_LIBRARY_SOURCE.equals(element.getNodeName())) {
				return new CCSDeviceLibraryContainer();
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.core.sourcelookup.ISourceContainerTypeDelegate#getMemento
	 * (org.eclipse.debug.core.sourcelookup.ISourceContainer)
	 */
	public String getMemento(ISourceContainer container) throws CoreException {
		
		Document document = newDocument();

		// The container argument is ignored, so every device library container gives the same
		// memento.
		Element element = document.createElement(ELEMENT_DEVICE_LIBRARY_SOURCE);

		document.appendChild(element);

		return serializeDocument(document);
	}
}
