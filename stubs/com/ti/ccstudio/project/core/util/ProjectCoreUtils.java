/*
 * Stand-in for the project plug-in's ProjectCoreUtils: written from this plug-in's callers.
 * Reads the project.properties file documented in CTIProjectCoreUtils (keys isa, assemblyOnly, sourceLookupPath,
 * configuration, artifact).
 */
package com.ti.ccstudio.project.core.util;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

public class ProjectCoreUtils {

	/** The workspace project whose build artifact (of any configuration) is the given file, or null. */
	public static IProject findBuildArtifactOwner(IPath program) {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			IPath artifact = CTIProjectCoreUtils.getBuildArtifactLocation(project);
			if (artifact != null && program.segmentCount() > 1 && program.lastSegment().equals(artifact.lastSegment())
					&& program.removeLastSegments(2).equals(artifact.removeLastSegments(2)))
				return project;
		}
		return null;
	}

	/** The project's source folders (key sourceLookupPath, default the project root); null without a location. */
	public static Set<IPath> getSourceLookupPath(IProject project) {
		if (project.getLocation() == null)
			return null;
		Set<IPath> folders = new LinkedHashSet<IPath>();
		String path = CTIProjectCoreUtils.getSettings(project).getProperty("sourceLookupPath", ".");
		for (String folder : path.split(","))
			folders.add(CTIProjectCoreUtils.resolve(project, folder));
		return folders;
	}

	/** The project's device (key isa), or null when it is not device-specific. */
	public static Device getDevice(IProject project) {
		String isa = CTIProjectCoreUtils.getSettings(project).getProperty("isa");
		return isa == null || isa.trim().isEmpty() ? null : new Device(isa.trim());
	}

	public static boolean isAssemblyOnlyProject(IProject project) {
		return Boolean.parseBoolean(CTIProjectCoreUtils.getSettings(project).getProperty("assemblyOnly", "false").trim());
	}
}
