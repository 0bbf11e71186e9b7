package com.ti.ccstudio.debug;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Input files for the tests: a .ccxml (format: stubs/.../SystemSetupReader) and program files (stubs/.../SymbolPackage). */
public final class TestFiles {
	private TestFiles() {
	}

	/** A .ccxml with one connection and board "Board0"; each cpu is "id:isa" or "id:isa:nonDebug". */
	public static File ccxml(Path dir, String name, String connectionFile, String... cpus) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<targetConfiguration>\n")
				.append("  <connection file=\"").append(connectionFile).append("\">\n")
				.append("    <property id=\"p0\" name=\"Debug Probe Selection\" value=\"0\"/>\n")
				.append("    <property id=\"p1\" name=\"-- Enter the serial number\" value=\"\"/>\n")
				.append("    <board name=\"Board0\">\n");
		for (String cpu : cpus) {
			String[] f = cpu.split(":");
			xml.append("      <cpu id=\"").append(f[0]).append("\" name=\"").append(f[0]).append("\" isa=\"").append(f[1])
					.append(f.length > 2 ? "\" nonDebug=\"true" : "").append("\"/>\n");
		}
		return write(dir.resolve(name), xml.append("    </board>\n  </connection>\n</targetConfiguration>\n").toString());
	}

	/** A program file of the given lines. */
	public static File program(Path dir, String name, String... lines) throws IOException {
		return write(dir.resolve(name), String.join("\n", lines) + "\n");
	}

	private static File write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text).toFile();
	}
}
