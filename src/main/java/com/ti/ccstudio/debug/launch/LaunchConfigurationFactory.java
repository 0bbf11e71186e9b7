/*
 * Finds or creates device-debugging launch configurations through the Eclipse launch manager,
 * keyed by a target-configuration file, a project, or a project plus a program file. Each public
 * lookup first scans the existing configurations of the device type via getCCSLaunches, and if
 * none matches either creates and saves a new one or, when creation is not allowed, builds a
 * throwaway working copy only to validate the inputs and then deletes it. Errors are not thrown:
 * they go into entry 0 of the optional cause array when it is non-null and non-empty.
 * Project-based creation can prompt for a launch file in the project's ".launches" folder and copy
 * CPU debugger properties, load-program settings and CPU-specific source lookup from it before the
 * first save.
 */
package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.sourcelookup.CCSSourceLookupDirector;
import com.ti.ccstudio.debug.sourcelookup.CPUSpecificContainer;
import com.ti.ccstudio.debug.sourcelookup.ICPUSpecificContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;

/**
 * Factory for launch configurations.
 */
public class LaunchConfigurationFactory {
	/**
	 * Shared instance; the class has no instance fields, so every call works only through the
	 * launch manager.
	 */
	public static LaunchConfigurationFactory INSTANCE = new LaunchConfigurationFactory();

	/**
	 * Type id used for every lookup and creation in this class; configurations of any other type
	 * are invisible to these methods.
	 */
	public static String CCS_LAUNCH_CONFIG_TYPE_DEVICE = "com.ti.ccstudio.debug.launchType.device.debugging";
	public static String CCS_LAUNCH_CONFIG_TYPE_OS = "com.ti.ccstudio.debug.launchType.os.debugging";

	/**
	 * Methods returns single existing or newly created launch configuration.
	 *
	 * @param createIfDoesntExist
	 *            flag indicating if launch configuration can be created
	 *            automatically (vs. only verifying that it can be created).
	 */
	public ILaunchConfiguration[] getLaunchConfiguration(String name, IPath targetConfigLocation, boolean createIfDoesntExist, LaunchValidationException[] cause) {
		// Return contract: a one-element array holding the found or newly saved configuration, an
		// empty array when createIfDoesntExist is false and validation passes, and null for an
		// empty name or path, a failed creation or a failed validation.
		if (name == null || name.length() == 0)
			return null;
		if (targetConfigLocation == null || targetConfigLocation.isEmpty())
			return null;

		List<ILaunchConfiguration> configs = getCCSLaunches(CCS_LAUNCH_CONFIG_TYPE_DEVICE);
		for (ILaunchConfiguration config : configs) {
			// The first match in the launch manager's order wins, so two configurations such as
			// "board" and "board_2" that point to the same file resolve to whichever is listed
			// first.
			if (targetConfigMatchesLaunchConfig(name, targetConfigLocation, config)) {
				return new ILaunchConfiguration[] { config };
			}
		}

		// Not found
		if(createIfDoesntExist) {
			ILaunchConfiguration result = createConfiguration(name, targetConfigLocation, cause);
			if (result != null)
				return new ILaunchConfiguration[] { result };
			return null;
		}
		// Dry run: nothing is saved, but cause still receives the validation error that creation
		// would have hit.
		boolean canCreate = canCreateConfiguration(name, targetConfigLocation, cause);
		if (canCreate)
			return new ILaunchConfiguration[0];
		return null;
	}

	/**
	 * Fixed name for the scripted launch; each call to getScriptedLaunchConfig removes the
	 * existing one of this name and builds it anew.
	 */
	private static final String GC_INTERNAL_LAUNCH_NAME = "GUIComposer";

	public ILaunchConfiguration getScriptedLaunchConfig(ScriptedLaunchInfo info, LaunchValidationException[] cause) {
		ILaunchConfiguration result = null;
		List<ILaunchConfiguration> configs = getCCSLaunches(CCS_LAUNCH_CONFIG_TYPE_DEVICE);
		for (ILaunchConfiguration config : configs) {
			// Only the first configuration with this name is deleted, because of the break below;
			// a failed delete is recorded in cause but creation still proceeds.
			if(config.getName().equals(GC_INTERNAL_LAUNCH_NAME))  {
				try {
					config.delete();
				} catch (CoreException e) {
					if(cause != null && cause.length > 0)  {
						cause[0] = new LaunchValidationException(LaunchValidationException.AttributeError.LAUNCH_CONFIG_CANNOT_BE_DELETED, e);
					}
				}
				break;
			}
		}
		// The info's config file serves as the target configuration; the configuration is saved
		// here first and only then reopened below for the script attributes.
		result = createConfiguration(GC_INTERNAL_LAUNCH_NAME, new Path(info.getConfigFile()), cause);
		if (result == null) {
			return null;
		}
		try {
			// If any step in this block throws, the already-saved configuration is still returned
			// without the script settings, with cause set to LAUNCH_CONFIG_CANNOT_BE_CHANGED.
			ILaunchConfigurationWorkingCopy wc = result.getWorkingCopy();
			AttributeUtil.set(wc, "com.ti.ccstudio.debug.debugModel.ATTR_LAUNCH_SCRIPT", info.getScriptFile());
			AttributeUtil.set(wc, "com.ti.ccstudio.debug.debugModel.ATTR_LAUNCH_SCRIPT_BASED", true);
			CCSLaunchConfigWorkingCopy lcwc = new CCSLaunchConfigWorkingCopy(wc);
			lcwc.setScriptVars(info.getScriptVars());
			// The terminate script is looked for next to the launch script: for a script
			// "/work/app/main.js" this yields "/work/app/appEndScript.js" in OS form, and the
			// attribute is set only if that file exists.
			String endScript = new Path(info.getScriptFile()).removeLastSegments(1).append("appEndScript.js").toOSString();
			File endScriptFile = new File(endScript);
			if (endScriptFile.exists()) {
				AttributeUtil.set(wc, "com.ti.ccstudio.debug.debugModel.ATTR_TERMINATE_SCRIPT", endScript);
			}
			wc.doSave();
		} catch (CoreException e) {
			if (cause != null && cause.length > 0) {
				cause[0] = new LaunchValidationException(LaunchValidationException.AttributeError.LAUNCH_CONFIG_CANNOT_BE_CHANGED, e);
			}
		}
		return result;
	}

	public ILaunchConfiguration[] getLaunchConfiguration(IProject project, boolean createIfDoesntExist, LaunchValidationException[] cause) {
		// Uses the initial CPU-selection status code for the creation prompt.
		return getLaunchConfiguration(project, createIfDoesntExist, cause, CCSLaunchConfigWorkingCopy.ID_PROMPT_SELECT_CPUS_INITIAL);
	}

	/**
	 * Methods returns single existing or newly created launch configuration.
	 * 
	 * @return launch
	 */
	public ILaunchConfiguration[] getLaunchConfiguration(IProject project, boolean createIfDoesntExist, LaunchValidationException[] cause, int statusCode) {
		// A missing, closed or otherwise inaccessible project yields null before any search.
		if (project == null || (!project.isAccessible()))
			return null;

		List<ILaunchConfiguration> configs = getCCSLaunches(CCS_LAUNCH_CONFIG_TYPE_DEVICE);
		for (ILaunchConfiguration config : configs) {
			// Matching here is exact name equality with the project, unlike the target-config
			// lookup, which uses a name prefix plus the file path.
			if (config.getName().equals(project.getName())) {
				return new ILaunchConfiguration[] { config };
			}
		}

		// Not found
		if(createIfDoesntExist) {
			// New project launches are stored as files in the project's ".launches" folder, which
			// is created on demand.
			IFolder launchesFolder = project.getFolder(PROJECT_LAUNCH_FOLDER);
			if(!launchesFolder.exists())  {
				try {
					launchesFolder.create(true, true, null);
				} catch (CoreException e) {
					if (cause != null && cause.length > 0) {
						// The project and folder names are passed as details, and null is returned
						// without trying to create the configuration.
						cause[0] = new LaunchValidationException(LaunchValidationException.AttributeError.LAUNCH_CONFIG_FOLDER_CANNOT_BE_CREATED, project.getName(), PROJECT_LAUNCH_FOLDER);
					}
					return null;
				}
			}
			// No program path is given here; only the project and status code drive
			// setBasedOnProject.
			ILaunchConfiguration result = createConfiguration(project.getName(), project, launchesFolder, null, cause, statusCode);
			if (result != null)
				return new ILaunchConfiguration[] { result };
			return null;
		}
		// Dry run against a temporary working copy in the project; nothing persists.
		boolean canCreate = canCreateConfiguration(project, cause);
		if (canCreate)
			return new ILaunchConfiguration[0];
		return null;
	}

	/**
	 * Folder holding project-local launch files; also the only place getLocalLaunchConfigs
	 * searches for configurations to copy properties from.
	 */
	private static final String PROJECT_LAUNCH_FOLDER = ".launches";
	private static final String LAUNCH_EXT = ".launch";

	/**
	 * Returns null unless both project and file are accessible. Example: project "demo" with
	 * "demo/Debug/app.out" gives "demo_Debug_app.out", while "demo/app.out", whose parent is the
	 * project itself, gives "demo_app.out" because the middle part equals the project name.
	 */
	private String constructLaunchName(IProject project, IFile outFile) {
		if(project == null || (!project.isAccessible()))
			return null;
		if(outFile == null || (!outFile.isAccessible()))
			return null;

		//ac_rtsc_train_cs674_cs674_DaVinci.out

		//Ac_rtsc_train
		String firstName = project.getName();
		//Cs674_cs674
		String middleName = outFile.getParent().getName();
		//DaVinci.out
		String lastName = outFile.getName();

		String fullName;
		if(middleName.equals(firstName)) {
			//Ac_rtsc_train_DaVinci.out
			fullName = firstName + "_" + lastName;
		}
		else{
			//Ac_rtsc_train_Cs674_cs674_DaVinci.out
			fullName = firstName + "_" + middleName + "_" + lastName;
		}

		return fullName;
	}


	/**
	 * Unlike the other lookups this one has no dry-run mode: a missing configuration is always
	 * created.
	 */
	public ILaunchConfiguration[] getLaunchConfiguration(IProject project, IFile outFile, LaunchValidationException[] cause) {
		String configName = constructLaunchName(project, outFile);
		if(configName == null)
			return null;

		List<ILaunchConfiguration> configs = getCCSLaunches(CCS_LAUNCH_CONFIG_TYPE_DEVICE);
		for (ILaunchConfiguration config : configs) {
			if (config.getName().equals(configName)) {
				return new ILaunchConfiguration[] { config };
			}
		}
		// Not found
		String programPath = outFile.getRawLocation().makeAbsolute().toOSString();
		// The output file's folder becomes the configuration's container, so the launch file is
		// stored beside the program; the target-config variant passes a null container instead.
		IContainer programContainer = outFile.getParent();
		ILaunchConfiguration result = createConfiguration(configName, project, programContainer, programPath, cause, CCSLaunchConfigWorkingCopy.ID_PROMPT_SELECT_CPUS_INITIAL);
		if (result != null)
			return new ILaunchConfiguration[] { result };
		return null;
	}

	/**
	 * Never returns null; on a CoreException the error is logged and the configurations collected
	 * so far, possibly none, are returned.
	 */
	public List<ILaunchConfiguration> getCCSLaunches(String configType) {
		ArrayList<ILaunchConfiguration> ccsConfigs = new ArrayList<ILaunchConfiguration>();
		try {
			ILaunchConfiguration[] configs = getLaunchManager().getLaunchConfigurations();
			for (ILaunchConfiguration config : configs) {
				String typeId = config.getType().getIdentifier();
				if(typeId.equals(configType))
					ccsConfigs.add(config);
			}
		} catch (CoreException e) {
			CCSDebugPlugin.log(e);
		}
		return ccsConfigs;
	}

	private boolean targetConfigMatchesLaunchConfig(String name, IPath targetConfigLocation, final ILaunchConfiguration config) {
		// Prefix test, so a requested name "board" also accepts configurations named "board_2" or
		// "board_old" if their target file matches.
		if (!config.getName().startsWith(name))
			return false;
		String launchTargetAttr = new CCSLaunchConfig(config).getTargetConfigFile();
		if (launchTargetAttr != null) {
			IPath launchTargetLocation = new Path(launchTargetAttr);
			if (launchTargetLocation.equals(targetConfigLocation))
				return true;
		}
		return false;
	}

	private ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}

	/**
	 * Builds an unsaved working copy in no container only to run the validation inside
	 * setTargetConfigFile, and deletes it in both validation outcomes.
	 */
	private boolean canCreateConfiguration(String name, IPath targetConfigLocation, LaunchValidationException[] cause) {
		boolean canCreate = false;
		try {
			ILaunchConfigurationType configType = getLaunchManager().getLaunchConfigurationType(LaunchConfigurationFactory.CCS_LAUNCH_CONFIG_TYPE_DEVICE);
			ILaunchConfigurationWorkingCopy wc = configType.newInstance(null, name);
			CCSLaunchConfigWorkingCopy ccslc = new CCSLaunchConfigWorkingCopy(wc);
			String filePath = targetConfigLocation.toOSString();
			try {
				ccslc.setTargetConfigFile(filePath);
				canCreate = true;
			} catch (LaunchValidationException e) {
				if(cause != null && cause.length > 0) {
					cause[0] = e;
				}
			}
			wc.delete();
		} catch (CoreException e) {
			CCSDebugPlugin.log(e);
		}
		return canCreate;
	}

	/**
	 * Public entry for non-scripted creation; scriptBased is always false here.
	 */
	public ILaunchConfiguration createConfiguration(String name, IPath targetConfigLocation, LaunchValidationException[] cause) {
		return createConfiguration(name, targetConfigLocation, false, cause);
	}

	private ILaunchConfiguration createConfiguration(String name, IPath targetConfigLocation, boolean scriptBased, LaunchValidationException[] cause) {
		ILaunchConfiguration result = null;
		try {
			ILaunchConfigurationType configType = getLaunchManager().getLaunchConfigurationType(LaunchConfigurationFactory.CCS_LAUNCH_CONFIG_TYPE_DEVICE);
			ILaunchConfigurationWorkingCopy wc = configType.newInstance(null,  name);
			CCSLaunchConfigWorkingCopy ccslc = new CCSLaunchConfigWorkingCopy(wc);
			String filePath = targetConfigLocation.toOSString();
			try {
				ccslc.setTargetConfigFile(filePath, scriptBased);
				// Saved only after validation passes; on a validation error the working copy is
				// discarded and null is returned with cause filled.
				result = wc.doSave();
			} catch (LaunchValidationException e) {
				if(cause != null && cause.length > 0) {
					cause[0] = e;
				}
				wc.delete();
			}
		} catch (CoreException e) {
			CCSDebugPlugin.log(e);
		}
		return result;
	}

	/**
	 * Same dry run as the target-config check, but the validation is setBasedOnProject and the
	 * working copy lives in the project.
	 */
	private boolean canCreateConfiguration(IProject project, LaunchValidationException[] cause) {
		boolean canCreate = false;
		try {
			ILaunchConfigurationType configType = getLaunchManager().getLaunchConfigurationType(LaunchConfigurationFactory.CCS_LAUNCH_CONFIG_TYPE_DEVICE);
			ILaunchConfigurationWorkingCopy wc = configType.newInstance(project, project.getName());
			CCSLaunchConfigWorkingCopy ccslc = new CCSLaunchConfigWorkingCopy(wc);
			try {
				ccslc.setBasedOnProject(project, false);
				canCreate = true;
			} catch (LaunchValidationException e) {
				if(cause != null && cause.length > 0)
					cause[0] = e;
			}
			wc.delete();
		} catch (CoreException e) {
			CCSDebugPlugin.log(e);
		}
		return canCreate;
	}

	/**
	 * Order matters: the project settings are applied first so the destination's target
	 * configuration and CPUs exist before properties are copied, and a single doSave persists
	 * both.
	 */
	private ILaunchConfiguration createConfiguration(String configName, IProject project, IContainer contanier, String programPath, LaunchValidationException[] cause, int satusCode) {
		ILaunchConfiguration result = null;
		try {
			ILaunchConfigurationType configType = getLaunchManager().getLaunchConfigurationType(LaunchConfigurationFactory.CCS_LAUNCH_CONFIG_TYPE_DEVICE);
			ILaunchConfigurationWorkingCopy wc = configType.newInstance(contanier, configName);
			CCSLaunchConfigWorkingCopy ccslc = new CCSLaunchConfigWorkingCopy(wc);			
			try {
				ccslc.setBasedOnProject(project, satusCode, programPath);

				//copy launch properties (cpu, cpu specific attribute & settings, source lookup) 
				//for local copy from any   of the project local launch configurations
				ArrayList<IFile> localConfigs = getLocalLaunchConfigs(project);
				if(localConfigs.size() > 0) {
					//stores found launch. null means skip copy launch property
					IFile res = promtCopyLaunchPropertues(project, localConfigs, ccslc);
					if(res != null) {
						copyLaunchProperties(getCCSLaunchConfig(res), ccslc);
					}
				}
				result = wc.doSave();
			} catch (LaunchValidationException e) {
				if(cause != null && cause.length > 0)
					cause[0] = e;
				wc.delete();
			}
		} catch (CoreException e) {
			CCSDebugPlugin.log(e);
		}
		return result;
	}

	private IFile promtCopyLaunchPropertues(IProject project, ArrayList<IFile> all, CCSLaunchConfigWorkingCopy ccslcTo) {
		IFile result = null;
		if(all.size() == 0)
			return result;
		// The handler is looked up with one status and then invoked with another whose code
		// selects the copy-launch-properties prompt, receiving the project and the candidate files
		// as input.
		IStatus promptStatus = new Status(IStatus.INFO, "org.eclipse.debug.ui", 200, "", null);
		IStatus projChooseCorePromptStatus = new Status(IStatus.INFO, "com.ti.ccstudio.debug", CCSLaunchConfig.ID_PROMPT_COPY_LAUNCH_PROPERTIES, "", null);
		IStatusHandler prompter = DebugPlugin.getDefault().getStatusHandler(promptStatus);
		if (prompter == null) {
			return result;
		}
		try {
			Object[] inputParams = new Object[] { project, all};
			Object answer = prompter.handleStatus(projChooseCorePromptStatus, inputParams);
			if(!(answer instanceof IFile))
				return result;
			result = (IFile) answer;
		} catch (CoreException e) {
		}
		return result;
	}

	/**
	 * Maps the chosen launch file back to its configuration by comparing backing files; null when
	 * no device-type configuration is stored in that file, and copyLaunchProperties then does
	 * nothing.
	 */
	private CCSLaunchConfig getCCSLaunchConfig(IFile from) {
		if(from == null)
			return null;
		List<ILaunchConfiguration> configs = getCCSLaunches(CCS_LAUNCH_CONFIG_TYPE_DEVICE);
		for (ILaunchConfiguration config : configs) {
			IFile file = config.getFile();
			if(file != null && file.equals(from)) {
				return new CCSLaunchConfig(config);
			}
		}

		return null;
	}

	private void copyLaunchProperties(CCSLaunchConfig lcFrom, CCSLaunchConfigWorkingCopy lcTo) {
		if(lcFrom == null || lcTo == null)
			return;

		// When either launch has its CPUs synched, no per-CPU settings and no source lookup are
		// copied.
		if (lcFrom.getCPUsSynched() || lcTo.getCPUsSynched())
			return;
		
		//copy CPU settings
		CPUWrapper[] toWrappers = CPUWrapper.newCPUWrappers(lcTo.getTargetConfigFile(), false);
		for (int i = 0; i < toWrappers.length; i++) {
			CPUWrapper cpu = toWrappers[i];
			String debugProperites = lcFrom.getDebuggerProperties(cpu);
			lcTo.setDebuggerProperties(cpu, debugProperites);
			
			CCSLaunchAttributes.ATTR_LOAD_PROGRAM_VALUES lpValue = lcFrom.getLoadProgram(cpu);
			lcTo.setLoadProgram(cpu, lpValue);
		}
		
		//copy source lookup
		copySourceLookup(lcFrom, lcTo, toWrappers);
	}

	/**
	 * Returns an empty list when ".launches" is missing or is not a folder; an error during the
	 * visit is ignored and leaves whatever was already found.
	 */
	private ArrayList<IFile> getLocalLaunchConfigs(IProject project) {
		final ArrayList<IFile> all = new ArrayList<IFile>();
		IResource res = project.findMember(PROJECT_LAUNCH_FOLDER);
		if(res == null)
			return all;
		if(res.getType() != IResource.FOLDER)
			return all;
		if(!res.exists())
			return all;
		IFolder folder = (IFolder) res;
		//2nd level lookup. this will find files directly under PROJECT_LAUNCH_FOLDER
		try {
			// DEPTH_ONE visits the folder itself and its direct children; the folder is skipped by
			// the file-type test, so only direct ".launch" files are collected.
			folder.accept(new IResourceVisitor() {
				public boolean visit(IResource resource) throws CoreException {
					if(resource.getType() == IResource.FILE) {
						if(resource.getName().endsWith(LAUNCH_EXT)) {
							all.add((IFile)resource);
						}
					}
					return true;
				}
			}, IResource.DEPTH_ONE, IResource.NONE);
		} catch (CoreException e) {
		}
		return all;
	}

	/**
	 * Copies the CPU specific source lookup containers for all CPUs of the
	 * target launch, skipping the CPU default containers and the container of
	 * the project the source launch is based on.
	 */
	private void copySourceLookup(CCSLaunchConfig lcFrom, CCSLaunchConfigWorkingCopy lcTo, CPUWrapper[] toWrappers) {
		if (lcFrom.getCPUsSynched() || lcTo.getCPUsSynched())
			return;
		try {
			CCSSourceLookupDirector dirFrom = lcFrom.getSourceLookupDirector();
			CCSSourceLookupDirector dirTo = lcTo.getSourceLookupDirector();
			
			for (int i = 0; i < toWrappers.length; i++) {
				CPUWrapper cpu = toWrappers[i];
				
				// Name of the project the source launch is based on for this CPU; its project
				// container is filtered out below.
				String basedOnProject = (String)lcFrom.getCPUSpecificAttribute(cpu, "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT");
				ICPUSpecificContainer containerFrom = dirFrom.getCPUSpecificContainer(cpu.getFullPath());
				// CPUs with no CPU-specific container in the source launch keep the destination's
				// lookup unchanged.
				if(containerFrom == null) {
					continue;
				}
				ICPUSpecificContainer containerTo = dirTo.getCPUSpecificContainer(cpu.getFullPath());
				
				//copy source lookup configuration
				//copy source lookup container under CPU node
				//filter out system container (cpu default) and basedOnProject
				ISourceContainer[] childContainersFrom = containerFrom.getSourceContainers();
				ArrayList<ISourceContainer> childContanersTo = new ArrayList<ISourceContainer>();
				for (int j = 0; j < childContainersFrom.length; j++) {
					boolean skip = false;
					if(
							containerFrom instanceof CPUSpecificContainer
							&& 
							((CPUSpecificContainer)containerFrom).isDefaultsChildContainer(childContainersFrom[j])
						) {
						skip = true;
					}
					//skip the container of the project the launch is based on
					if (
							!skip 
							&& 
							basedOnProject != null) {
						if(childContainersFrom[j] instanceof ProjectSourceContainer) {
							ProjectSourceContainer psc = (ProjectSourceContainer)childContainersFrom[j];
							if(psc.getProject().getName().equals(basedOnProject)) {
								skip = true;
							}
						}
					}
					if(!skip) {
						childContanersTo.add(childContainersFrom[j]);
					}
				}
				// The filtered list is added to the destination CPU's container even when every
				// child was skipped.
				containerTo.addSourceContainers(childContanersTo.toArray(new ISourceContainer[0]), false);
			}
			// The director's state is written back into the working copy's memento and id
			// attributes so that the copied lookup is saved with the configuration; an exception
			// before this point leaves both attributes untouched.
			String memento = dirTo.getMemento();
			AttributeUtil.set(lcTo.getConfig(), ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, memento);
			AttributeUtil.set(lcTo.getConfig(), ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, dirTo.getId());
		} catch (CoreException e) {
		}
	}
}
