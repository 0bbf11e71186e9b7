/*
 * Stand-in for the cloud agent's DeviceDetector: written from this plug-in's callers.
 * No debug probe is attached here, so the attached probes are read from the text file named by the system property
 * com.ti.cloudagent.probes: one probe a line, "<connection id> <serial number>" (e.g. "TIXDS110_Connection L1234"),
 * blank lines and lines starting with '#' skipped. Unset: no probes.
 */
package com.ti.cloudagent.module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class DeviceDetector {
	public static final String PROBES_PROPERTY = "com.ti.cloudagent.probes";

	public static class DetectedDebugProbe {
		/** The connection file's base name, e.g. TIXDS110_Connection. */
		public String connectionXml;
		public String serialNumber;

		public DetectedDebugProbe(String connectionXml, String serialNumber) {
			this.connectionXml = connectionXml;
			this.serialNumber = serialNumber;
		}
	}

	public static class DetectedDebugProbes {
		public List<DetectedDebugProbe> probes = new ArrayList<DetectedDebugProbe>();
	}

	/** The probes listed in the file; fails when it can't be read. */
	public Future<DetectedDebugProbes> detectDebugProbes() {
		DetectedDebugProbes detected = new DetectedDebugProbes();
		String file = System.getProperty(PROBES_PROPERTY);
		if (file != null) {
			try {
				for (String line : Files.readAllLines(Paths.get(file))) {
					String[] fields = line.trim().split("\\s+", 2);
					if (fields.length == 2 && !fields[0].startsWith("#"))
						detected.probes.add(new DetectedDebugProbe(fields[0], fields[1].trim()));
				}
			} catch (IOException e) {
				return CompletableFuture.failedFuture(e);
			}
		}
		return CompletableFuture.completedFuture(detected);
	}
}
