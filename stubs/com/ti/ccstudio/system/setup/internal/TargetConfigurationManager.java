/*
 * Stand-in for the target-setup plug-in's TargetConfigurationManager: written from this plug-in's callers.
 * Reads .ccxml files with SystemSetupReader. A project's active target configuration is the "targetConfiguration"
 * key of its project.properties (see CTIProjectCoreUtils); the global default one is the file named by the
 * system property com.ti.ccstudio.system.setup.defaultConfigFile.
 */
package com.ti.ccstudio.system.setup.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupReader.ErrorReport;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

public enum TargetConfigurationManager {
	INSTANCE;

	public static final String DEFAULT_CONFIG_PROPERTY = "com.ti.ccstudio.system.setup.defaultConfigFile";

	/** Every CPU of the file in document order; empty when the file can't be read. */
	public ArrayList<Cpu> getTargets(String ccxmlPath) {
		try {
			if (ccxmlPath != null && !ccxmlPath.isEmpty())
				return SystemSetupReader.readTargets(ccxmlPath);
		} catch (HardwareDbException e) {
			// no targets
		}
		return new ArrayList<Cpu>();
	}

	/** The <property name value> children of the CPU's element. */
	public Map<String, String> getDeviceProperties(String ccxmlPath, Cpu cpu) {
		Map<String, String> props = new LinkedHashMap<String, String>();
		if (cpu != null)
			for (Node n = cpu.getElement().getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && ((Element) n).getTagName().equals("property"))
					props.put(((Element) n).getAttribute("name"), ((Element) n).getAttribute("value"));
		return props;
	}

	public boolean isValidSystemSetupFile(String ccxmlPath, ArrayList<ErrorReport> errors) {
		try {
			SystemSetupReader.readTargets(ccxmlPath);
			return true;
		} catch (HardwareDbException e) {
			errors.add(new ErrorReport(e.getMessage()));
			return false;
		}
	}

	public IPath getActiveTargetConfiguration(IProject project) {
		return CTIProjectCoreUtils.resolve(project, CTIProjectCoreUtils.getSettings(project).getProperty("targetConfiguration"));
	}

	public IPath getDefaultConfigFile() {
		String file = System.getProperty(DEFAULT_CONFIG_PROPERTY);
		return file == null ? null : new Path(file);
	}
}
