package com.ti.ccstudio.debug.sourcelookup;

import com.ti.ccstudio.debug.CCSDebugMessages;
import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.launch.CPUWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;
import org.eclipse.osgi.util.NLS;

/**
 * The source locator of the device launch type (stored in the launch configuration). Its top-level
 * containers are the platform default container and one {@link CPUSpecificContainer} per CPU.
 */
public class CCSSourceLookupDirector extends AbstractSourceLookupDirector {

	/**
	 * Preference keys (node com.ti.ccstudio.debug, any scope) of the RTS and device library source
	 * folders. A relative value is taken relative to the program's folder.
	 */
	public static final String PREF_LIBRARY_SOURCE_FOLDER = "LIBRARY_SOURCE_FOLDER";
	public static final String PREF_DEVICE_LIBRARY_SOURCE_FOLDER = "DEVICE_LIBRARY_SOURCE_FOLDER";

	@Override
	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant[] { new Participant() });
	}

	/** The platform default container, then one CPU container (with its defaults) per CPU. */
	@Override
	public void initializeDefaults(ILaunchConfiguration configuration) throws CoreException {
		super.initializeDefaults(configuration);
		String ccxml = new CCSLaunchConfig(configuration).getTargetConfigFile();
		if (ccxml != null && ccxml.length() > 0) {
			for (CPUWrapper cpu : CPUWrapper.newCPUWrappers(ccxml, false)) {
				initCPUSpecificContanier(cpu.getFullPath());
			}
		}
	}

	/** @return the container of that CPU, or null */
	public ICPUSpecificContainer getCPUSpecificContainer(String cpu) {
		for (ISourceContainer c : getSourceContainers()) {
			if (c instanceof ICPUSpecificContainer && ((ICPUSpecificContainer) c).getCPUName().equals(cpu)) {
				return (ICPUSpecificContainer) c;
			}
		}
		return null;
	}

	/** Creates the CPU's container with its default children if it does not exist yet. */
	public void initCPUSpecificContanier(String cpu) throws CoreException {
		if (getCPUSpecificContainer(cpu) == null) {
			CPUSpecificContainer container = new CPUSpecificContainer(cpu);
			container.initializeDefaults();
			List<ISourceContainer> list = new ArrayList<ISourceContainer>(Arrays.asList(getSourceContainers()));
			list.add(container);
			setSourceContainers(list.toArray(new ISourceContainer[list.size()]));
		}
	}

	/** Replaces the children of the CPU's container, creating it if needed. */
	public void setCPUSpecificContainers(ISourceContainer[] children, String cpu) throws CoreException {
		initCPUSpecificContanier(cpu);
		getCPUSpecificContainer(cpu).setSourceContainers(children);
	}

	/** Puts a container of the project first in the CPU's container (once); null does nothing. */
	public void addProjectContainer(IProject project, String cpu) throws CoreException {
		if (project == null) {
			return;
		}
		initCPUSpecificContanier(cpu);
		ICPUSpecificContainer container = getCPUSpecificContainer(cpu);
		for (ISourceContainer c : container.getSourceContainers()) {
			if (c instanceof ProjectSourceContainer && project.equals(((ProjectSourceContainer) c).getProject())) {
				return;
			}
		}
		container.addSourceContainers(new ISourceContainer[] { new ProjectSourceContainer(project, false) }, true);
	}

	/** Removes the containers of the named project from the CPU's container; null does nothing. */
	public void removeProjectContainer(String projectName, String cpu) throws CoreException {
		ICPUSpecificContainer container = getCPUSpecificContainer(cpu);
		if (projectName == null || container == null) {
			return;
		}
		List<ISourceContainer> kept = new ArrayList<ISourceContainer>();
		for (ISourceContainer c : container.getSourceContainers()) {
			if (!(c instanceof ProjectSourceContainer && projectName.equals(((ProjectSourceContainer) c).getProject().getName()))) {
				kept.add(c);
			}
		}
		container.setSourceContainers(kept.toArray(new ISourceContainer[kept.size()]));
	}

	/** @return the name plain containers search by first: directory and file combined */
	public String getCombinedSourceName(ISourceLookupContext context) {
		return context instanceof ISymbolLookupContext ? ((ISymbolLookupContext) context).getCombinedFileName() : null;
	}

	/** @return the name plain containers search by second: the file name as the symbols give it */
	public String getSourceName(ISourceLookupContext context) {
		return context instanceof ISymbolLookupContext ? ((ISymbolLookupContext) context).getFileName() : null;
	}

	/**
	 * @return the workspace files at the path if there are any, else the file itself; nothing if
	 *         it is not an existing file
	 */
	public static Object[] convertToObject(IPath path) {
		if (!path.toFile().isFile()) {
			return new Object[0];
		}
		IFile[] files = findAccesibleFilesForLocation(path);
		return files.length > 0 ? files : new Object[] { new LocalFileStorage(path.toFile()) };
	}

	/** @return the accessible workspace files at that file-system location, never null */
	public static IFile[] findAccesibleFilesForLocation(IPath path) {
		List<IFile> result = new ArrayList<IFile>();
		for (IFile f : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(path.toFile().toURI())) {
			if (f.isAccessible()) {
				result.add(f);
			}
		}
		return result.toArray(new IFile[result.size()]);
	}

	/** @return the RTS library source folder for the program, or null (with the reason in error[0]) */
	public static IPath getLibrarySoruceFolder(String program, String[] error) {
		return getFolder(PREF_LIBRARY_SOURCE_FOLDER, program, error);
	}

	/** @return the device library source folder for the program, or null (with the reason in error[0]) */
	public static IPath getDeviceLibrarySourceFolder(String program, String[] error) {
		return getFolder(PREF_DEVICE_LIBRARY_SOURCE_FOLDER, program, error);
	}

	private static IPath getFolder(String key, String program, String[] error) {
		String value = Platform.getPreferencesService().getString(CCSDebugPlugin.PLUGIN_ID, key, null, null);
		String reason;
		if (value == null || value.length() == 0) {
			reason = "No " + key + " is set";
		} else {
			IPath path = new Path(value);
			if (!path.isAbsolute() && program != null) {
				path = new Path(program).removeLastSegments(1).append(path);
			}
			if (path.toFile().isDirectory()) {
				return path;
			}
			reason = "Not a folder: " + path.toOSString();
		}
		if (error != null && error.length > 0) {
			error[0] = reason;
		}
		return null;
	}

	/**
	 * Finds source by name (a String) or by lookup context: context-dependent containers search by
	 * the context, the others by the combined name and then the file name. A context that no
	 * container finds fails with the "file not found" message (getSourceElement then gives null).
	 */
	static class Participant extends AbstractSourceLookupParticipant {

		public String getSourceName(Object object) throws CoreException {
			if (object instanceof ISourceLookupContext) {
				return ((CCSSourceLookupDirector) getDirector()).getCombinedSourceName((ISourceLookupContext) object);
			}
			return object instanceof String ? (String) object : null;
		}

		@Override
		public Object[] findSourceElements(Object object) throws CoreException {
			if (!(object instanceof ISourceLookupContext)) {
				return super.findSourceElements(object);
			}
			ISourceLookupContext context = (ISourceLookupContext) object;
			CCSSourceLookupDirector director = (CCSSourceLookupDirector) getDirector();
			String[] names = { director.getCombinedSourceName(context), director.getSourceName(context) };
			List<Object> results = new ArrayList<Object>();
			CoreException error = null;
			for (ISourceContainer c : getSourceContainers()) {
				try {
					if (c instanceof IContextDependantSourceContainer) {
						results.addAll(Arrays.asList(((IContextDependantSourceContainer) c).findSourceElementsFromContext(context)));
					} else {
						for (String name : names) {
							if (name != null) {
								results.addAll(Arrays.asList(c.findSourceElements(name)));
							}
						}
					}
				} catch (CoreException e) {
					if (error == null) {
						error = e;
					}
				}
				if (!results.isEmpty() && !isFindDuplicates()) {
					return new Object[] { results.get(0) };
				}
			}
			if (results.isEmpty() && error != null) {
				throw new CoreException(new Status(IStatus.ERROR, CCSDebugPlugin.PLUGIN_ID,
						NLS.bind(CCSDebugMessages.Source_locator_failed, error.getMessage()), error));
			}
			if (results.isEmpty()) {
				throw new CoreException(new Status(IStatus.ERROR, CCSDebugPlugin.PLUGIN_ID,
						NLS.bind(CCSDebugMessages.Source_locator_file_not_found, names[0])));
			}
			return results.toArray();
		}
	}
}
