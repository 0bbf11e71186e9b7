/*
 * Stand-in for the target-setup plug-in's SystemSetupReader: written from this plug-in's callers.
 * Reads the plain-XML .ccxml: a root element holding <connection file=".."> elements, each with <property id name value>
 * children and <board name=".."> elements; boards hold <cpu id name isa [nonDebug="true"] [router="true"]> elements,
 * possibly nested inside a router cpu or other elements; a cpu may hold <property name value> device properties.
 * A CPU's full path is <board name>/<cpu id>.
 */
package com.ti.ccstudio.system.setup;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class SystemSetupReader {

	/** The processor kind of a CPU: its ISA (@isa) and whether it can be debugged. */
	public static class ProcID {
		private final String isa;
		private final boolean nonDebug;

		ProcID(String isa, boolean nonDebug) {
			this.isa = isa;
			this.nonDebug = nonDebug;
		}

		public boolean isNonDebug() {
			return nonDebug;
		}

		public String toStringProjectType() {
			return isa;
		}
	}

	/** One <cpu> element. */
	public static class Cpu {
		private final Element element;
		private final String boardName;
		private final Cpu parent;

		Cpu(Element element, String boardName, Cpu parent) {
			this.element = element;
			this.boardName = boardName;
			this.parent = parent;
		}

		public String getId() {
			return element.getAttribute("id");
		}

		public String getName() {
			String name = element.getAttribute("name");
			return name.isEmpty() ? getId() : name;
		}

		public String getBoardName() {
			return boardName;
		}

		public boolean isNonDebug() {
			return "true".equals(element.getAttribute("nonDebug"));
		}

		public boolean isRouter() {
			return "true".equals(element.getAttribute("router"));
		}

		public ProcID getProcID() {
			return new ProcID(element.getAttribute("isa"), isNonDebug());
		}

		public Cpu getParent() {
			return parent;
		}

		/** The DOM element the CPU was read from (its <property> children are device properties). */
		public Element getElement() {
			return element;
		}
	}

	/** A problem found in a .ccxml. */
	public static class ErrorReport {
		public final String message;

		public ErrorReport(String message) {
			this.message = message;
		}

		@Override
		public String toString() {
			return message;
		}
	}

	/** Parses a .ccxml (from the stream, or the file when it is null) into a DOM document. */
	static Document parse(InputStream in, String ccxmlPath) throws HardwareDbException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return in == null ? builder.parse(new File(ccxmlPath)) : builder.parse(in, ccxmlPath);
		} catch (Exception e) {
			throw new HardwareDbException("Cannot read target configuration " + ccxmlPath + ": " + e.getMessage(), e);
		}
	}

	/** Every <cpu> element of the file in document order. */
	public static ArrayList<Cpu> readTargets(String ccxmlPath) throws HardwareDbException {
		ArrayList<Cpu> cpus = new ArrayList<Cpu>();
		collect(parse(null, ccxmlPath).getDocumentElement(), null, null, cpus);
		if (cpus.isEmpty())
			throw new HardwareDbException("No CPU in target configuration " + ccxmlPath, null);
		return cpus;
	}

	private static void collect(Element e, String board, Cpu parent, ArrayList<Cpu> cpus) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element child = (Element) n;
			String tag = child.getTagName();
			if (tag.equals("cpu")) {
				Cpu cpu = new Cpu(child, board, parent);
				cpus.add(cpu);
				collect(child, board, cpu, cpus);
			} else {
				collect(child, tag.equals("board") ? child.getAttribute("name") : board, parent, cpus);
			}
		}
	}
}
