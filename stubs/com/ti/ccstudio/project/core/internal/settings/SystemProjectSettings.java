/*
 * Stand-in for the project plug-in's SystemProjectSettings: written from this plug-in's callers.
 * A system project is one whose project.properties (see CTIProjectCoreUtils) has "cpu.<cpu id>" keys, each listing the
 * projects mapped to that CPU: comma-separated "project[:configuration]".
 */
package com.ti.ccstudio.project.core.internal.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

public class SystemProjectSettings {
	private static final String CPU_PREFIX = "cpu.";

	/** One mapped project and its build configuration name (null: the project's active one). */
	public static class ProjectConfiguration {
		private final IProject project;
		private final String configuration;

		ProjectConfiguration(IProject project, String configuration) {
			this.project = project;
			this.configuration = configuration;
		}

		public IConfiguration resolveBuildConfiguration() {
			return configuration == null ? CTIProjectCoreUtils.getActiveConfiguration(project)
					: new CTIProjectCoreUtils.BuildConfiguration(project, configuration);
		}
	}

	/** The mapping of one CPU. */
	public static class MappingConfiguration {
		private final List<ProjectConfiguration> projects = new ArrayList<ProjectConfiguration>();

		/** The first mapped project that exists in the workspace, or null. */
		public ProjectConfiguration findProjectConfiguration() {
			for (ProjectConfiguration pc : projects)
				if (pc.project.exists())
					return pc;
			return null;
		}
	}

	private final Properties settings;

	private SystemProjectSettings(Properties settings) {
		this.settings = settings;
	}

	/** The settings of a system project, or null for null or any other project. */
	public static SystemProjectSettings loadSystemProjectSettings(IProject project) {
		if (project == null)
			return null;
		Properties settings = CTIProjectCoreUtils.getSettings(project);
		for (String key : settings.stringPropertyNames())
			if (key.startsWith(CPU_PREFIX))
				return new SystemProjectSettings(settings);
		return null;
	}

	public MappingConfiguration findMappingConfiguration(String cpuId) {
		String value = settings.getProperty(CPU_PREFIX + cpuId);
		if (value == null)
			return null;
		MappingConfiguration mapping = new MappingConfiguration();
		for (String entry : value.split(",")) {
			String[] parts = entry.trim().split(":", 2);
			if (!parts[0].isEmpty())
				mapping.projects.add(new ProjectConfiguration(ResourcesPlugin.getWorkspace().getRoot().getProject(parts[0]),
						parts.length > 1 ? parts[1].trim() : null));
		}
		return mapping;
	}

	/** The projects mapped to the CPU; empty when none. */
	public List<IProject> getMappedProjects(String cpuId) {
		List<IProject> projects = new ArrayList<IProject>();
		MappingConfiguration mapping = findMappingConfiguration(cpuId);
		if (mapping != null)
			for (ProjectConfiguration pc : mapping.projects)
				projects.add(pc.project);
		return projects;
	}
}
