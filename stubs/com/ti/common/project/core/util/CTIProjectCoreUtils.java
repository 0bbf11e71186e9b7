/*
 * Stand-in for the vendor's common project plug-in's CTIProjectCoreUtils: written from this plug-in's callers.
 * The project facts of all project stand-ins come from "project.properties" at the project root (java.util.Properties;
 * every key optional; paths relative to the project root or absolute):
 *   isa=CortexM33                  ISA family name for the debugger; absent: the project is not device-specific
 *   assemblyOnly=true              an assembly-only project (default false)
 *   configuration=Debug            the active build configuration (default Debug)
 *   artifact=app.out               the build artifact's file name (default <project name>.out)
 *   targetConfiguration=a.ccxml    the project's active target configuration
 *   sourceLookupPath=src,lib       comma-separated source folders (default: the project root)
 *   cpu.<cpu id>=p1:Release,p2     makes it a system project: the projects mapped to a CPU, each with an optional
 *                                  build configuration (default: that project's active one)
 * The build directory of configuration C is <project root>/C; its artifact is <build directory>/<artifact>.
 */
package com.ti.common.project.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CTIProjectCoreUtils {
	public static final String SETTINGS_FILE = "project.properties";

	/** A build configuration of a project, by name. */
	public static class BuildConfiguration implements IConfiguration {
		public final IProject project;
		public final String name;

		public BuildConfiguration(IProject project, String name) {
			this.project = project;
			this.name = name;
		}
	}

	/** The project's settings file, empty when the project or the file does not exist. */
	public static Properties getSettings(IProject project) {
		Properties settings = new Properties();
		IPath location = project == null ? null : project.getLocation();
		File file = location == null ? null : location.append(SETTINGS_FILE).toFile();
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				// unreadable: no settings
			}
		}
		return settings;
	}

	/** A path of the settings resolved against the project root; null for null. */
	public static IPath resolve(IProject project, String path) {
		if (path == null)
			return null;
		IPath p = new Path(path.trim());
		return p.isAbsolute() || project.getLocation() == null ? p : project.getLocation().append(p);
	}

	public static BuildConfiguration getActiveConfiguration(IProject project) {
		return new BuildConfiguration(project, getSettings(project).getProperty("configuration", "Debug").trim());
	}

	public static IPath getBuildArtifactLocation(IProject project) {
		return project.getLocation() == null ? null : getBuildArtifactLocation(getActiveConfiguration(project));
	}

	public static IPath getBuildArtifactLocation(IConfiguration configuration) {
		BuildConfiguration cfg = (BuildConfiguration) configuration;
		String artifact = getSettings(cfg.project).getProperty("artifact", cfg.project.getName() + ".out").trim();
		return resolve(cfg.project, cfg.name).append(artifact);
	}

	public static IPath getBuildDirectory(IProject project) {
		return project.getLocation() == null ? null : resolve(project, getActiveConfiguration(project).name);
	}
}
