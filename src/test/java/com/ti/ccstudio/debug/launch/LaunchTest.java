package com.ti.ccstudio.debug.launch;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.example.Prompter;
import com.ti.ccstudio.debug.example.Host;

/** The host, and the input: a .ccxml (CPUs C0 and C1 CortexM33, M0 MSP430, P0 non-debug) and workspace projects. */
abstract class LaunchTest {
	@TempDir
	java.nio.file.Path dir;
	File ccxml;
	LaunchValidationException[] cause = new LaunchValidationException[1];

	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
	}

	@BeforeEach
	void input() throws Exception {
		ccxml = TestFiles.ccxml(dir, "two.ccxml", "c.xml", "C0:CortexM33", "C1:CortexM33", "M0:MSP430", "P0:PMU:nd");
	}

	@AfterEach
	void noAnswers() {
		Prompter.answer = null;
	}

	/** An open project whose project.properties holds the facts (format: stubs/.../CTIProjectCoreUtils). */
	static IProject project(String name, String... facts) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		p.create(null);
		p.open(null);
		p.getFile("project.properties").create(new ByteArrayInputStream(String.join("\n", facts).getBytes()), true, null);
		return p;
	}

	CPUWrapper cpu(String id) {
		return CPUWrapper.find("Board0/" + id, CPUWrapper.newCPUWrappers(ccxml.getPath(), true));
	}

	/** A new working copy of the launch of that name on the .ccxml. */
	ILaunchConfigurationWorkingCopy launch(String name, File targetConfig) throws Exception {
		return LaunchConfigurationFactory.INSTANCE.getLaunchConfiguration(name, new Path(targetConfig.getPath()), true, cause)[0].getWorkingCopy();
	}
}
