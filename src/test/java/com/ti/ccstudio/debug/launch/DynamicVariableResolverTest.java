/*
 * Tests the dynamic launch variables as resolved through Eclipse's string variable manager, plus
 * two static helpers of DynamicVariableResolver. Projects are set up whose project.properties name
 * an invalid .ccxml, a missing one, or a CPU-to-project mapping. The default target configuration
 * comes from a system property, which is cleared in a finally block so later tests do not see it.
 */
package com.ti.ccstudio.debug.launch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;
import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;

public class DynamicVariableResolverTest extends LaunchTest {
	/**
	 * Substitutes every ${...} variable in the expression, as a launch does with its attributes.
	 */
	private static String resolve(String expression) throws CoreException {
		return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(expression);
	}

	@Test
	public void variablesResolveThroughTheStringVariableManager() throws Exception {
		File invalid = TestFiles.program(dir, "bad.ccxml", "<targetConfiguration/>");
		project("v_bad", "targetConfiguration=" + invalid);
		project("v_gone", "targetConfiguration=" + dir.resolve("gone.ccxml"));
		IProject sys = project("v_sys", "cpu.M0=v_bad:Rel");
		// Makes the LaunchTest .ccxml the default, which target_config_active_default falls back
		// to when a project's own file does not exist.
		System.setProperty(TargetConfigurationManager.DEFAULT_CONFIG_PROPERTY, ccxml.getPath());
		try {
			assertEquals(invalid.getPath(), resolve("${target_config_active_default:v_bad}"), "an invalid one is kept");
			assertEquals(ccxml.getPath(), resolve("${target_config_active_default:v_gone}"), "a missing one is not");
			assertEquals(ccxml.getPath(), resolve("${target_config_default}"));
		} finally {
			System.clearProperty(TargetConfigurationManager.DEFAULT_CONFIG_PROPERTY);
		}
		assertEquals(dir.resolve("gone.ccxml").toString(), resolve("${target_config_active:v_gone}"));
		// cpu.M0=v_bad:Rel maps M0 to project v_bad in configuration Rel, so the program is
		// v_bad/Rel/v_bad.out in the same workspace root as v_sys.
		assertEquals(sys.getLocation().removeLastSegments(1).append("v_bad/Rel/v_bad.out").toOSString(), resolve("${from_system_xml:v_sys:M0}"));
		sys.getFolder("Debug").create(true, true, null);
		sys.getFile("Debug/v_sys.bic").create(new ByteArrayInputStream(new byte[0]), true, null);
		// Once Debug/v_sys.bic exists, that file becomes the program of CORTEX_M33_0, and M0
		// resolves to an empty string.
		assertEquals(sys.getLocation().append("Debug/v_sys.bic").toOSString(), resolve("${from_system_xml:v_sys:CORTEX_M33_0}"));
		assertEquals("", resolve("${from_system_xml:v_sys:M0}"), "with a .bic only the first core has a program");
		assertEquals(sys, DynamicVariableResolver.extractProjectFromActviveDefaultSubstitution("${target_config_active_default:v_sys}"));
		// An unknown variable and a failing one both come back as the unchanged input rather than
		// throwing.
		assertEquals("${undefined:x}", DynamicVariableResolver.performStringSubstitution("${undefined:x}"));
		assertEquals("${target_config_default:x}", DynamicVariableResolver.performStringSubstitution("${target_config_default:x}"), "an error gives the input back");
	}
}
