/*
 * Checks how the debug probe serial number of a .ccxml is reset, and how it is chosen at launch.
 * Two private helpers read and rewrite the probe properties of a .ccxml as plain text with regular
 * expressions, so each test can set up the file and inspect it directly. The launch test supplies
 * the attached probes through a list file named by a system property. It answers the probe prompt
 * through the static Prompter hook. Both are global, so they are cleared after all tests.
 */
package com.ti.ccstudio.debug.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.debug.CCSDebugMessages;
import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.example.Example;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.example.Prompter;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.launch.LaunchValidationException;
import com.ti.ccstudio.debug.launch.LaunchValidationException.AttributeError;
import com.ti.ccstudio.debug.service.ApplicationService.DebugProbeSelectionInput;
import com.ti.ccstudio.debug.service.ApplicationService.DebugProbeSelectionResult;
import com.ti.cloudagent.module.DeviceDetector;

/** The XDS110 debug probe of a .ccxml: the static helpers, and the choice at launch through the debug prompter. */
public class DebugProbeSelectionTest {
	/**
	 * Shared by both tests for the whole class, so each test writes its files under its own names.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
	}

	/**
	 * Clears the global probe list and prompt answer so that later test classes launch without
	 * them.
	 */
	@AfterAll
	static void clear() {
		System.clearProperty(DeviceDetector.PROBES_PROPERTY);
		Prompter.answer = null;
	}

	/**
	 * Returns the value of the first property element whose name matches, or null when none does;
	 * the name goes into the pattern as given.
	 */
	private static String property(File ccxml, String name) throws Exception {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(Files.readString(ccxml.toPath()));
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Rewrites both the selection and the serial number in place; the $1 group keeps the name and
	 * the "value=" prefix, so only the quoted value changes.
	 */
	private static void select(File ccxml, String selection, String serial) throws Exception {
		Files.writeString(ccxml.toPath(), Files.readString(ccxml.toPath())
				.replaceAll("(name=\"Debug Probe Selection\" value=)\"[^\"]*\"", "$1\"" + selection + "\"")
				.replaceAll("(name=\"-- Enter the serial number\" value=)\"[^\"]*\"", "$1\"" + serial + "\""));
	}

	@Test
	void resetsTheProbeOfAnXds110Ccxml() throws Exception {
		File xds = TestFiles.ccxml(dir, "reset.ccxml", "connections/TIXDS110_Connection.xml", "M0:CortexM33");
		File sim = TestFiles.ccxml(dir, "sim.ccxml", "connections/Sim_Connection.xml", "M0:CortexM33");
		// Only a .ccxml using the probe connection can be reset; a simulator connection and a
		// missing file both answer false.
		assertTrue(ApplicationService.canResetCCXMLSerialNumber(xds.getPath()));
		assertFalse(ApplicationService.canResetCCXMLSerialNumber(sim.getPath()));
		assertFalse(ApplicationService.canResetCCXMLSerialNumber(dir.resolve("none.ccxml").toString()));

		select(xds, "1", "L100");
		// Resets the selection to "0" but keeps the serial number that was entered.
		ApplicationService.resetCCXMLSerialNumber(xds.getPath());
		assertEquals("0", property(xds, "Debug Probe Selection"));
		assertEquals("L100", property(xds, "-- Enter the serial number"));
	}

	@Test
	void asksForTheProbeAtLaunchAndWritesItsSerialNumber() throws Exception {
		// Three attached probes, two of the connection type the .ccxml uses; only those two, L100
		// and L200, reach the prompt.
		Path probes = Files.writeString(dir.resolve("probes.txt"),
				"TIXDS110_Connection L100\nTIXDS110_Connection L200\nSim_Connection S9\n");
		System.setProperty(DeviceDetector.PROBES_PROPERTY, probes.toString());
		File ccxml = TestFiles.ccxml(dir, "xds.ccxml", "connections/TIXDS110_Connection.xml", "M0:CortexM33",
				"M1:CortexM33", "M2:CortexM33");
		ILaunchConfiguration config = Example.createConfiguration("xds", ccxml);
		List<String> prompts = new ArrayList<String>();
		// A one-element array, so the prompt lambda sees the value the test flips later.
		boolean[] pick = { true };
		// Records the plugin id, status code, offered serials and message of each prompt. It picks
		// the second probe (L200), or answers null once pick is false.
		Prompter.answer = (status, source) -> {
			DebugProbeSelectionInput input = (DebugProbeSelectionInput) source;
			List<String> serials = new ArrayList<String>();
			for (DeviceDetector.DetectedDebugProbe probe : input.probes)
				serials.add(probe.serialNumber);
			prompts.add(status.getPlugin() + " " + status.getCode() + " " + serials + " " + input.message);
			return pick[0] ? new DebugProbeSelectionResult(input.probes.get(1)) : null;
		};
		// Common start of every recorded prompt; the message follows the trailing space.
		String asked = "com.ti.ccstudio.debug " + CCSLaunchConfig.ID_PROMPT_MULTI_DEBUG_PROBES + " [L100, L200] ";

		// Several probes and none chosen: the chosen one is written into the .ccxml.
		CCSLaunch launch = Example.launch(config, "debug");
		launch.terminate();
		assertEquals(List.of(asked + CCSDebugMessages.LaunchQuestionStatusHandler_ProbeSelection_Multi), prompts);
		assertEquals("1", property(ccxml, "Debug Probe Selection"));
		assertEquals("L200", property(ccxml, "-- Enter the serial number"));

		// A serial number that matches an attached probe goes on without asking.
		Example.launch(config, "debug").terminate();
		// Still one prompt: L200 is attached, so the second launch did not ask.
		assertEquals(1, prompts.size());

		// One that matches none asks; no answer fails the launch and leaves the .ccxml as it was.
		select(ccxml, "1", "L300");
		// From here the prompt gets a null answer.
		pick[0] = false;
		// A null answer aborts the launch; the CoreException status carries a validation exception
		// with the initialization error.
		CoreException failed = assertThrows(CoreException.class, () -> Example.launch(config, "debug"));
		assertEquals(AttributeError.DEBUGGER_INITIALIZATION_ERROR,
				((LaunchValidationException) failed.getStatus().getException()).getError());
		assertEquals(asked + MessageFormat.format(CCSDebugMessages.LaunchQuestionStatusHandler_ProbeSelection_NotExist,
				"L300"), prompts.get(1));
		// The failed launch left the unmatched serial L300 in place.
		assertEquals("L300", property(ccxml, "-- Enter the serial number"));
	}
}
