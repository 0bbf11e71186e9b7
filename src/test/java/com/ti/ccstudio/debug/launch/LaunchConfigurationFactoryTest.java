/*
 * Tests LaunchConfigurationFactory, which finds or creates launch configurations for a target
 * configuration file, a project, a project's program, or a scripted launch. The boolean argument
 * of getLaunchConfiguration asks for creation. With false, a lookup that finds no existing launch
 * returns an empty array. Failures return null and leave a LaunchValidationException in the shared
 * cause slot, which error() reads. Results are inspected through CCSLaunchConfig, and the project
 * cases depend on the ISA and targetConfiguration facts written to each project's
 * project.properties.
 */
package com.ti.ccstudio.debug.launch;

import static com.ti.ccstudio.debug.launch.LaunchValidationException.AttributeError.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.example.Prompter;
import com.ti.ccstudio.debug.launch.LaunchValidationException.AttributeError;

public class LaunchConfigurationFactoryTest extends LaunchTest {
	static final LaunchConfigurationFactory F = LaunchConfigurationFactory.INSTANCE;

	/**
	 * Asserts that the call failed and returns the error kind stored in cause[0]; this relies on
	 * the factory filling cause whenever it returns null.
	 */
	private AttributeError error(ILaunchConfiguration[] result) {
		assertNull(result);
		return cause[0].getError();
	}

	@Test
	public void createsFindsAndChecksALaunchOfATargetConfig() throws Exception {
		// With creation on, the launch is saved to disk. Its XML holds the .ccxml path and, for
		// each of C0, M0 and P0, a debugger-properties entry starting with ConnectOnStartup=false.
		ILaunchConfiguration made = F.getLaunchConfiguration("board", new Path(ccxml.getPath()), true, cause)[0];
		String saved = Files.readString(made.getLocation().toFile().toPath());
		assertTrue(saved.contains("ATTR_TARGET_CONFIG\" value=\"" + ccxml + "\""), saved);
		for (String cpu : new String[] { "C0", "M0", "P0" })
			assertTrue(saved.contains("ATTR_DEBUGGER_PROPERTIES.two.ccxml.Board0/" + cpu + "\" value=\"ConnectOnStartup=false&#10;"), cpu);
		assertNotNull(new CCSLaunchConfig(made).getSourceLookupDirector().getCPUSpecificContainer("Board0/P0"));
		// A lookup without creation matches an existing launch whose name starts with the given
		// text: "boa" finds "board".
		assertEquals(made, F.getLaunchConfiguration("boa", new Path(ccxml.getPath()), false, cause)[0], "name prefix");
		assertEquals(0, F.getLaunchConfiguration("other", new Path(ccxml.getPath()), false, cause).length, "can be made");
		String missing = dir.resolve("none.ccxml").toString();
		// A missing .ccxml fails, and the error details carry its path.
		assertEquals(TARGET_CONFIG_FILE_NOT_ACCESSIBLE, error(F.getLaunchConfiguration("x", new Path(missing), false, cause)));
		assertArrayEquals(new String[] { missing }, cause[0].getDetails());
		File bad = TestFiles.program(dir, "bad.ccxml", "<targetConfiguration/>");
		// bad.ccxml exists but has no connection, so it is reported invalid even when creation is
		// requested.
		assertEquals(TARGET_CONFIG_FILE_INVALID, error(F.getLaunchConfiguration("x", new Path(bad.getPath()), true, cause)));
	}

	@Test
	public void projectLaunchBindsTheMatchingCpu() throws Exception {
		// The ISA MSP430 matches only M0 of two.ccxml, so the launch binds that CPU to the
		// project.
		IProject app = project("f_app", "isa=MSP430", "targetConfiguration=" + ccxml);
		assertEquals(0, F.getLaunchConfiguration(app, false, cause).length);
		// A project launch is stored in the project's .launches folder, named after the project.
		// It refers to the target configuration through the active_default variable rather than a
		// fixed path.
		ILaunchConfiguration launch = F.getLaunchConfiguration(app, true, cause)[0];
		assertEquals(app.getFile(".launches/f_app.launch"), launch.getFile());
		assertEquals("${target_config_active_default:f_app}", launch.getAttribute(CCSLaunchAttributes.ATTR_TARGET_CONFIG, ""));
		CCSLaunchConfig config = new CCSLaunchConfig(launch);
		assertEquals(app, config.getProject(cpu("M0")));
		assertEquals(app.getLocation().append("Debug/f_app.out").toOSString(), config.getProgram(cpu("M0")));
		// A CPU bound to a project gets ConnectOnStartup=true, whereas the .ccxml launch above
		// wrote false for every CPU.
		assertTrue(config.getDebuggerProperties(cpu("M0")).startsWith("ConnectOnStartup=true\nIgnoreSoftLaunchFailures=false\n"));
		assertEquals("f_app", config.getSourceLookupDirector().getCPUSpecificContainer("Board0/M0").getSourceContainers()[0].getName());
		app.getFolder("Debug").create(true, true, null);
		IFile out = app.getFile("Debug/app.out");
		out.create(new ByteArrayInputStream(new byte[0]), true, null);
		// Launching a given program names the launch project_folder_file and stores the program's
		// absolute path for M0 instead of a variable.
		ILaunchConfiguration byOut = F.getLaunchConfiguration(app, out, cause)[0];
		assertEquals("f_app_Debug_app.out", byOut.getName());
		assertEquals(out.getLocation().toOSString(), new CCSLaunchConfig(byOut).getProgramUnresolved("Board0/M0"));
	}

	@Test
	public void projectLaunchErrorsAndCpuChoice() throws Exception {
		String active = "targetConfiguration=" + ccxml;
		IProject multi = project("f_multi", "isa=CortexM33", active);
		// CortexM33 matches both C0 and C1, and with no prompt answer the factory fails and names
		// the project.
		assertEquals(PROJECT_ISA_MATCHES_MORE_THAN_ONE_CPU, error(F.getLaunchConfiguration(multi, true, cause)));
		assertArrayEquals(new String[] { "f_multi" }, cause[0].getDetails());
		// Answers the prompt with code 101001 by picking the second entry of the list in its input
		// array, which is C1 here; every other prompt gets null. Load groups are switched on so
		// the chosen CPU is also put in Group 1.
		Prompter.answer = (status, input) -> status.getCode() == 101001 ? new Object[] { ((List<?>) ((Object[]) input)[1]).get(1) } : null;
		CCSLaunchConfigWorkingCopy.setCreateLoadGroup(true);
		CCSLaunchConfig chosen = new CCSLaunchConfig(F.getLaunchConfiguration(multi, true, cause)[0]);
		assertEquals(multi, chosen.getProject("Board0/C1"));
		assertNull(chosen.getProject("Board0/C0"));
		assertEquals("Group 1", chosen.getGroupInfo().getGroup("Board0/C1"));

		// C28 matches no CPU, a project with no ISA is not device specific, and one with no
		// targetConfiguration raises the subclass NoActiveOrDefaultConfigFileException.
		assertEquals(PROJECT_ISA_DOES_NOT_MATCH_ANY_CPU, error(F.getLaunchConfiguration(project("f_c28", "isa=C28", active), true, cause)));
		assertEquals(PROJECT_IS_NOT_DEVICE_SPECIFIC, error(F.getLaunchConfiguration(project("f_nodev", active), true, cause)));
		assertEquals(PROJECT_DOES_NOT_HAVE_CONFGI_FILE, error(F.getLaunchConfiguration(project("f_notc", "isa=MSP430"), false, cause)));
		assertInstanceOf(NoActiveOrDefaultConfigFileException.class, cause[0]);
		IProject blocked = project("f_blocked", "isa=MSP430", active);
		// A plain file named .launches stops the folder from being created, and the details give
		// the project and the folder name.
		blocked.getFile(".launches").create(new ByteArrayInputStream(new byte[0]), true, null);
		assertEquals(LAUNCH_CONFIG_FOLDER_CANNOT_BE_CREATED, error(F.getLaunchConfiguration(blocked, true, cause)));
		assertArrayEquals(new String[] { "f_blocked", ".launches" }, cause[0].getDetails());
		// Only these two error kinds ask for the launch to be removed.
		for (AttributeError e : AttributeError.values())
			assertEquals(e == TARGET_CONFIG_FILE_NOT_SPECIFIED || e == DEBUGGER_SESSION_ALREADY_IN_PROGRESS, new LaunchValidationException(e).removeLaunch());
	}

	@Test
	public void systemProjectTakesItsCpusFromTheSettings() throws Exception {
		// f_sys has no ISA of its own. Its cpu.<id> entries map C0 and M0 to f_lib, with M0 in
		// configuration Release, and leave C1 unmapped.
		IProject lib = project("f_lib", "isa=MSP430");
		ILaunchConfiguration launch = F.getLaunchConfiguration(project("f_sys", "cpu.C0=f_lib", "cpu.M0=f_lib:Release", "targetConfiguration=" + ccxml), true, cause)[0];
		CCSLaunchConfig config = new CCSLaunchConfig(launch);
		// Each CPU's program is stored as the from_system_xml variable, which for unmapped C1
		// resolves to an empty string.
		assertEquals("${from_system_xml:f_sys:C1}", config.getProgramUnresolved("Board0/C1"));
		assertEquals("", config.getProgram("Board0/C1"));
		assertEquals(lib.getLocation().append("Release/f_lib.out").toOSString(), config.getProgram("Board0/M0"));
		assertTrue(config.getDebuggerProperties(cpu("C0")).startsWith("ConnectOnStartup=true"));
		assertNull(config.getDebuggerProperties(cpu("C1")), "unmapped: the defaults");
		assertTrue(CCSLaunchConfigWorkingCopy.updateLaunchConfigBasedOnSystemXML(launch));
	}

	@Test
	public void scriptedLaunchReplacesTheGUIComposerLaunch() throws Exception {
		// Only app.js is passed in; the terminate script the launch reports is appEndScript.js,
		// created beside it.
		File script = TestFiles.program(dir, "app.js", ""), end = TestFiles.program(dir, "appEndScript.js", "");
		// A device launch named GUIComposer is saved first, and making the scripted launch deletes
		// it.
		ILaunchConfiguration old = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(
				LaunchConfigurationFactory.CCS_LAUNCH_CONFIG_TYPE_DEVICE).newInstance(project("f_gc"), "GUIComposer").doSave();
		CCSLaunchConfig config = new CCSLaunchConfig(F.getScriptedLaunchConfig(new ScriptedLaunchInfo(ccxml.getPath(), script.getPath(), Map.of("v", "1")), cause));
		assertFalse(old.exists());
		assertEquals(script.getPath(), config.getLaunchScript());
		assertTrue(config.isScriptBased());
		assertEquals(end.getPath(), config.getTerminateScript());
	}
}
