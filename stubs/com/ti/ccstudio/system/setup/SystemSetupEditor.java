/*
 * Stand-in for the target-setup plug-in's SystemSetupEditor: written from this plug-in's callers.
 * Edits the plain-XML .ccxml described in SystemSetupReader: nodes are the DOM elements, a node's type is its tag name
 * ("connection", "board", "cpu"), its properties are its <property id name value> children, whose @value
 * getProperty/setProperty read and write. getConnection gives the first <connection>'s @file.
 */
package com.ti.ccstudio.system.setup;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SystemSetupEditor {

	/** A <property> of a node; id is its element, handed back to getProperty/setProperty. */
	public static class AbstractProperty {
		public final String name;
		public final Object id;

		AbstractProperty(Element e) {
			this.name = e.getAttribute("name");
			this.id = e;
		}
	}

	private Document document;

	public void load(InputStream in, String absCcxmlPath) throws HardwareDbException {
		document = SystemSetupReader.parse(in, absCcxmlPath);
	}

	public Object getRoot() {
		return document.getDocumentElement();
	}

	private static ArrayList<Element> elements(Object node, boolean properties) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = ((Node) node).getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals("property") == properties)
				list.add((Element) n);
		return list;
	}

	/** The child elements of a node, except its properties. */
	public Object[] getChildren(Object node) {
		return elements(node, false).toArray();
	}

	public String getNodeType(Object node) {
		return ((Element) node).getTagName();
	}

	public AbstractProperty[] getProperties(Object node) {
		ArrayList<Element> props = elements(node, true);
		AbstractProperty[] result = new AbstractProperty[props.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = new AbstractProperty(props.get(i));
		return result;
	}

	/** The property's @value; the flag is accepted and not used. */
	public Object getProperty(Object id, boolean resolved) {
		return ((Element) id).getAttribute("value");
	}

	/** Sets the property's @value; the cache flag is accepted and not used. */
	public void setProperty(Object id, String value, boolean cache) {
		((Element) id).setAttribute("value", value);
	}

	/** The first connection under the root, or null. */
	public SystemSetupWriter.SetupItem getConnection() {
		for (Object child : getChildren(getRoot())) {
			Element e = (Element) child;
			if (e.getTagName().equals("connection"))
				return new SystemSetupWriter.SetupItem(e.hasAttribute("file") ? e.getAttribute("file") : null);
		}
		return null;
	}

	/** The whole document, with the edits. */
	public String getXmlText() throws IOException {
		try {
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
