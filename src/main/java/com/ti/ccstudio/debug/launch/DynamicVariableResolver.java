package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Dynamic Variable Resolver class
 */
public class DynamicVariableResolver implements IDynamicVariableResolver
{
    /**
     * Each value is compared with the name of the variable being resolved. A name matching none of
     * them falls through to the final null.
     */
    private static String SUB_TARGET_CONFIG_DEFAULT = "target_config_default"; //$NON-NLS-1$
    private static String SUB_BUILD_ARTIFACT = "build_artifact"; //$NON-NLS-1$
    private static String SUB_FROM_SYSTEM_XML = "from_system_xml"; //$NON-NLS-1$
    private static String SUB_TARGET_CONFIG_ACTIVE = "target_config_active"; //$NON-NLS-1$
    private static String SUB_TARGET_CONFIG_ACTIVEDEFAULT = "target_config_active_default"; //$NON-NLS-1$
    private static String DRAGON_CORE_0_ID = "CORTEX_M33_0"; //$NON-NLS-1$

    /**
     * Create the dynamic variable resolver
     */
    public DynamicVariableResolver()
    {
    }

    /**
     * Resolve a string expression
     */
    @Override
    public String resolveValue(IDynamicVariable variable, String argument) throws CoreException
    {
        if (variable.getName().equals(SUB_BUILD_ARTIFACT))
        {
            IProject project = getProject(argument);
            String programName = null;
            if (project != null)
            {
                IPath programPath = CTIProjectCoreUtils.getBuildArtifactLocation(project);
                // An empty artifact path is reported as null, the same as an unknown project.
                programName = (programPath != null && !programPath.isEmpty()) ? programPath.toOSString() : null;
            }
            return programName;
        }
        if (variable.getName().equals(SUB_FROM_SYSTEM_XML))
        {
            String programName = null;
            /* Split the argument */
            String[] arguments = argument.split(":"); //$NON-NLS-1$
            // Splitting on ":" must yield exactly a project name and a CPU id, as built by
            // getSystemXMLProgramSubstitution. A name or id containing ':' gives more parts, and a
            // trailing empty id is dropped by split ("sys:" gives one part), so both resolve to
            // null.
            if (arguments.length != 2)
            {
                /* The argument does not contain a project name and a CPU Id */
                return programName;
            }
            /* Extract the project name */
            String systemProjectName = arguments[0];
            /* Extract the CPU Id */
            String cpuId = arguments[1];
            /* Get the system project from the workspace */
            IProject systemProject = getProject(systemProjectName);
            /* Get the settings for this project */
            SystemProjectSettings loadSystemProjectSettings = SystemProjectSettings.loadSystemProjectSettings(systemProject);
            // Without system project settings there is no BIC or mapping lookup at all.
            if (loadSystemProjectSettings == null)
            {
                /* Impossible to load system project settings => no build artifact available */
                return programName;
            }
            /* Check if the BIC file exists in the build directory */
            IPath buildDir = CTIProjectCoreUtils.getBuildDirectory(systemProject);
            if (buildDir != null)
            {
                // The BIC file is named after the system project, so project "sys" is looked up as
                // "sys.bic" inside its build directory.
                IPath bicFilePath = buildDir.append(systemProjectName + ".bic"); //$NON-NLS-1$
                File bicFile = new File(bicFilePath.toOSString());
                if (bicFile.exists())
                {
                    // The BIC file has been found, check if it is for the dragon core 0
                    if (DRAGON_CORE_0_ID.equals(cpuId))
                    {
                        // The BIC file is for the dragon core 0, we will use it as the program name
                        programName = bicFilePath.toOSString();
                    }
                    // Once the BIC file exists, the mapping configuration is never consulted: core
                    // 0 gets the BIC path and every other CPU id resolves to null. Moving this
                    // return would let other cores fall through to their mapped build artifact.
                    return programName;
                }
            }
            /* The BIC file is not found, get the mapping configuration for the core */
            SystemProjectSettings.MappingConfiguration mappingConfig = loadSystemProjectSettings.findMappingConfiguration(cpuId);
            if (mappingConfig != null)
            {
                /* The mapping configuration has been found */
                SystemProjectSettings.ProjectConfiguration projConf = mappingConfig.findProjectConfiguration();
                if (projConf == null)
                {
                    /*
                     * Impossible to find the build configuration for the project configuration mapping
                     */
                    return programName;
                }
                /*
                 * Resolve the build configuration and find its build artifact
                 */
                IConfiguration buildConfiguration = projConf.resolveBuildConfiguration();
                programName = CTIProjectCoreUtils.getBuildArtifactLocation(buildConfiguration).toOSString();
            }
            return programName;
        }
        if (SUB_TARGET_CONFIG_ACTIVEDEFAULT.equals(variable.getName()))
        {
            IPath config = null;
            IProject project = getProject(argument);
            if (project != null)
            {
                config = TargetConfigurationManager.INSTANCE.getActiveTargetConfiguration(project);
            }
            // Validate the target config file if we have one
            if (config != null && !config.isEmpty())
            {
                try
                {
                    // Errors of type TARGET_CONFIG_FILE_INVALID are acceptable here.
                    CCSLaunchConfig.validateTargetConfigFile(config.toOSString());
                }
                catch (LaunchValidationException e)
                {
                    // A TARGET_CONFIG_FILE_INVALID error still keeps the active configuration. Any
                    // other validation error drops it, so the default configuration is used
                    // instead.
                    if (!LaunchValidationException.AttributeError.TARGET_CONFIG_FILE_INVALID.equals(e.getError()))
                    {
                        // Configuration is not valid, discard it
                        config = null;
                    }
                }
            }
            // Use default configuration if the active configuration is not available
            if (config == null || config.isEmpty())
            {
                // The default applies when there is no project, no active configuration, an empty
                // path, or a rejected configuration.
                config = TargetConfigurationManager.INSTANCE.getDefaultConfigFile();
            }
            // An empty path from either source resolves to null rather than an empty string.
            return (config != null && !config.isEmpty()) ? config.toOSString() : null;
        }

        if (SUB_TARGET_CONFIG_ACTIVE.equals(variable.getName()))
        {
            IPath config = null;
            IProject project = getProject(argument);
            if (project != null)
            {
                config = TargetConfigurationManager.INSTANCE.getActiveTargetConfiguration(project);
            }
            return (config != null && !config.isEmpty()) ? config.toOSString() : null;
        }

        if (SUB_TARGET_CONFIG_DEFAULT.equals(variable.getName()))
        {
            IPath config = TargetConfigurationManager.INSTANCE.getDefaultConfigFile();
            return (config != null && !config.isEmpty()) ? config.toOSString() : null;
        }
        // Variable names this resolver does not handle resolve to null.
        return null;
    }

    /*
     * Get the project with given name, return null if there are any errors.
     */
    static IProject getProject(String argument)
    {
        /* Make sure argument is not null */
        if (argument == null)
        {
            return null;
        }
        /* Make sure argument is a valid project name */
        if (!Path.EMPTY.isValidSegment(argument))
        {
            return null;
        }
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        if (ws == null)
        {
            return null;
        }
        IWorkspaceRoot root = ws.getRoot();
        if (root == null)
        {
            return null;
        }
        // This returns a handle even when no such project exists in the workspace, so callers get
        // a non-null project for any valid name.
        return root.getProject(argument);
    }

    /**
     * Get a program substitution string for the given project
     * 
     * @param project
     * @return
     */
    public static String getProgramSubstitution(IProject project)
    {
        if (project == null)
        {
            return null;
        }
        // This produces "${build_artifact:<project name>}", which resolveValue later turns back
        // into the artifact path.
        return VariablesPlugin.getDefault().getStringVariableManager()
            .generateVariableExpression(SUB_BUILD_ARTIFACT, project.getName());
    }

    /**
     * This function generates a dynamic string substitution to find an elf file associated to a CPU.
     * 
     * @param systemProject IProject
     * @param cpuId String
     */
    public static String getSystemXMLProgramSubstitution(IProject systemProject, String cpuId)
    {
        /* Build an argument that contains the project name and the CPU id */
        String argument = systemProject.getName().concat(":").concat(cpuId); //$NON-NLS-1$
        /*
         * Generate the string substitution using the specific IDynamicVariableResolver extension
         */
        return VariablesPlugin.getDefault().getStringVariableManager().generateVariableExpression(SUB_FROM_SYSTEM_XML, argument);
    }

    /**
     * Get the string SUB_FROM_SYSTEM_XML
     */
    public static String getFromSystemXMLVariable()
    {
        return SUB_FROM_SYSTEM_XML;
    }

    /**
     * Generate the target configuration dynamic variable expression for given project
     * 
     * @param project
     * @return
     */
    public static String getActiveOrDefaultTargetConfigExpression(IProject project)
    {
        if (project == null)
        {
            return null;
        }
        return VariablesPlugin.getDefault().getStringVariableManager()
            .generateVariableExpression(SUB_TARGET_CONFIG_ACTIVEDEFAULT, project.getName());
    }

    /**
     * Generate the target configuration dynamic variable expression for given project
     * 
     * @param project
     * @return
     */
    public static String getActiveTargetConfigExpression(IProject project)
    {
        if (project == null)
        {
            return null;
        }
        return VariablesPlugin.getDefault().getStringVariableManager()
            .generateVariableExpression(SUB_TARGET_CONFIG_ACTIVE, project.getName());
    }

    /**
     * Generate the default target configuration dynamic variable expression
     * 
     * @return
     */
    public static String getDefaultTargetConfigExpression()
    {
        // With a null argument the expression carries no ":argument" part, matching the
        // target_config_default branch, which ignores its argument.
        return VariablesPlugin.getDefault().getStringVariableManager().generateVariableExpression(SUB_TARGET_CONFIG_DEFAULT, null);
    }

    /**
     * Perform a string substitution
     * 
     * @param expression
     * @return
     */
    public static String performStringSubstitution(String expression)
    {
        if (expression == null || expression.length() == 0)
        {
            return expression;
        }
        try
        {
            // With false, undefined variables are not reported and stay in the result as written.
            return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(expression, false);
        }
        catch (CoreException e)
        {
            System.out.println("CCSLaunchConfig.performStringSubstitution()" + e); //$NON-NLS-1$
            // On failure the caller gets the unresolved expression back rather than null.
            return expression;
        }
    }

    /**
     * Extract the project name from the ACTIVE_OR_DEFAULT substitution
     * 
     * @param expression
     * @return
     */
    public static IProject extractProjectFromActviveDefaultSubstitution(String expression)
    {
        if (expression == null)
        {
            return null;
        }
        // This is a substring test, so the variable may sit inside a longer expression.
        if (!expression.contains(SUB_TARGET_CONFIG_ACTIVEDEFAULT))
        {
            return null;
        }
        // Extract project name from substitution
        int beginIndex = expression.indexOf(':');
        int endIndex = expression.lastIndexOf('}');
        if (beginIndex < 1 || endIndex <= beginIndex)
        {
            // Project name non-definable. Give up.
            return null;
        }
        String projectName = expression.substring(beginIndex + 1, endIndex);
        return getProject(projectName);
    }
}
