package com.ti.ccstudio.debug.sourcelookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Factory that creates the product source container for the CCS source look up
 *
 */
public class CCSProductsSourceContainerType extends
		AbstractSourceContainerTypeDelegate {
	/**
	 * Token which defines the xml tag for the product source container.
	 */
	private static final String ELEMENT_PRODUCTS_SOURCE = "productsSource";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.core.sourcelookup.ISourceContainerTypeDelegate#createSourceContainer
	 * (java.lang.String)
	 */
	public ISourceContainer createSourceContainer(String memento)
			throws CoreException {
		// Malformed XML raises CoreException from parseDocument; a root tag other than
		// productsSource yields null.
		Node node = parseDocument(memento);
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element element = (Element) node;
			if (ELEMENT_PRODUCTS_SOURCE.equals(element.getNodeName())) {
				return new CCSProductsSourceContainer();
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
		
		// The container carries no state, so every memento is the same single empty element and
		// the argument is not read.
		Document document = newDocument();

		Element element = document.createElement(ELEMENT_PRODUCTS_SOURCE);

		document.appendChild(element);

		return serializeDocument(document);
	}
}
