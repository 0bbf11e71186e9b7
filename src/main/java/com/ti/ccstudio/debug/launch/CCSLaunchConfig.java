package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.launch.CCSLaunchAttributes.ATTR_LOAD_PROGRAM_VALUES;
import com.ti.ccstudio.debug.sourcelookup.CCSSourceLookupDirector;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.internal.ConfigElementType;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.debug.internal.core.XMLMemento;

/**
 * This class provides convenience access to the various launch attributes specified in a launch configuration.
 * 
 */
public class CCSLaunchConfig {

    /**
     * Prompt status codes for the code argument of chooseTarget and promptYesNoQuestion.
     */
    public static int ID_PROMPT_SELECT_CPUS_INITIAL               = 101001;
    public static int ID_PROMPT_SELECT_CPUS_CHANGED               = 101002;
    public static int ID_CONTINUE_LAUNCH_WITH_NO_PROJECT          = 101003;
    public static int ID_LAUNCH_TERMIANTED_NO_ERROR_DIALOG        = 101004;
    public static int ID_PROMPT_SELECT_CPUS_DEBUG_PROPERTIES      = 101005;
    public static int ID_PROMPT_SELECT_CPUS_DO_NOT_PROMPT         = 101006;
    public static int ID_CONTINUE_LAUNCH_WITH_ADVICE              = 101007;
    public static int ID_PROMPT_COPY_LAUNCH_PROPERTIES            = 101008;
    public static int ID_PROMPT_MULTI_DEBUG_PROBES                = 101009;
    
    ILaunchConfiguration config;
    
    public CCSLaunchConfig(ILaunchConfiguration config) {
        // Checked only when assertions are enabled; without them a null config fails on first use.
        assert config != null;
        this.config = config;
    }
    
    protected static void throwError0(LaunchValidationException.AttributeError error, String errorString) throws LaunchValidationException {
        throw new LaunchValidationException(error, errorString);
    }
    
    /**
     * Get target configuration file.
     * @return the system setup file (fully qualified filename), with variables resolved.
     */
    public String getTargetConfigFile() {
        return DynamicVariableResolver.performStringSubstitution((String) getAttributeValue("com.ti.ccstudio.debug.debugModel.ATTR_TARGET_CONFIG"));
    }
    
    /**
     * Get the target configuration file name.
     * 
     * @return the system setup file name (just the name, no path). If the target configuration attribute is empty, return the empty string.
     */
    public String getTargetConfigFilename() {
        String fullPath = DynamicVariableResolver.performStringSubstitution((String) getAttributeValue("com.ti.ccstudio.debug.debugModel.ATTR_TARGET_CONFIG"));
        
        // Taking the later of the two separator kinds handles mixed paths: "C:\cfg/board.ccxml"
        // gives "board.ccxml". With no separator the index is -1, so the whole string is returned,
        // and "" gives "".
        int indexLastSeparator = Math.max(fullPath.lastIndexOf("/"), fullPath.lastIndexOf("\\"));
        return fullPath.substring(indexLastSeparator + 1);
    }

    
    /**
     * Validate that the given target configuration file exists and is a valid target configuration file.
     * 
     * If it does not meet this criteria, then throws a LaunchValidationException.
     * 
     * @param targetConfigFilename  The full path to the target configuration to validate.
     * @throws LaunchValidationException
     */
    public static void validateTargetConfigFile(String targetConfigFilename) throws LaunchValidationException {
        // The existence check runs first so a missing file is reported as not accessible instead
        // of invalid; throwError0 always throws, so the parse below only sees existing files.
        if (   !new File(targetConfigFilename).exists()  ) {
            throwError0(LaunchValidationException.AttributeError.TARGET_CONFIG_FILE_NOT_ACCESSIBLE, targetConfigFilename);
        }
        
        // Only the boolean result picks the exception; the exception carries just the file name.
        ArrayList<SystemSetupReader.ErrorReport> errors = new ArrayList<SystemSetupReader.ErrorReport>();
        if (!TargetConfigurationManager.INSTANCE.isValidSystemSetupFile(targetConfigFilename, errors)) {
            throwError0(LaunchValidationException.AttributeError.TARGET_CONFIG_FILE_INVALID, targetConfigFilename);        
        }
    }
    
 
    public String getSourceLocatorMemento() {
        return (String) getAttributeValue(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO);
    }

    public String getSourceLocatorId() {
        return (String) getAttributeValue(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID);
    }
    
    
    
    /**
     * Specifies whether the same programs, etc. are to be loaded
     * for all compatible CPUs.
     */
    public boolean getCPUsSynched() {
        Object obj = getAttributeValue("com.ti.ccstudio.debug.debugModel.ATTR_SYNC_COMPATIBLE_CPUS");
        // Unset reads as false through getDefaultValue; any non-Boolean value is also treated as
        // false.
        if (obj instanceof Boolean) {
            return ((Boolean)obj);
        } else {
            return false;
        }
    }

    /**
     * Specifies a script to be executed during launch.
     * @return The script, with variables resolved.
     */
    public String getLaunchScript() {
        String attrVal = (String) getAttributeValue("com.ti.ccstudio.debug.debugModel.ATTR_LAUNCH_SCRIPT");
        return DynamicVariableResolver.performStringSubstitution(attrVal);
    }
    

    public String getTerminateScript() {
        // Returned as stored; unlike getLaunchScript, variables are not substituted here.
        return (String) getAttributeValue("com.ti.ccstudio.debug.debugModel.ATTR_TERMINATE_SCRIPT");
    }
    
    /**
     * Whether the launch is script based.
     * @return True if the launch is script based, false if not (or if the attribute is missing).
     */
    public boolean isScriptBased() {
        // Unset reads as false through getDefaultValue; a non-Boolean value also gives false.
        Object obj = getAttributeValue("com.ti.ccstudio.debug.debugModel.ATTR_LAUNCH_SCRIPT_BASED");
        if (obj instanceof Boolean) {
            return ((Boolean)obj);
        } 
        return false;
    }

    /**
     * Get a map identifying variables used by a script and their initial value,
     * read from the "name=value" entries of the script variables attribute.
     * @return The map identifying variables and their values.
     */
    public Map<String, String> getScriptVars() {
        Map<String, String> ret = new HashMap<String, String>();
        List<?> nameValuePairs = null;
        try { 
            // Read directly because getAttributeValue only handles String and Boolean attributes.
            // A read failure leaves the list null and yields an empty map.
            nameValuePairs = (List<?>) config.getAttribute("com.ti.ccstudio.debug.debugModel.ATTR_LAUNCH_SCRIPT_VARS", (List<String>) null);
        } catch (CoreException e) { }
        
        if (nameValuePairs != null) {
            // Copy the list elements into the map.
            for( Object nameValuePair : nameValuePairs) {
               if (nameValuePair instanceof String) { 
                   String pair = (String) nameValuePair; 
                   int indexEqual = pair.indexOf('=');
                   // An index above zero skips entries with no '=' or with an empty name. Only the
                   // first '=' splits, so "a=b=c" gives name "a", value "b=c"; a later entry with
                   // the same name replaces an earlier one.
                   if (indexEqual > 0) {
                       String name  = pair.substring(0, indexEqual);
                       String value = pair.substring(indexEqual + 1);
                       ret.put(name, value);
                   }
               }
            }
        }
        return ret;
    }  
    
    
    /**
     * The same array is returned to every caller, so writing into it changes it for all users of
     * this class.
     */
    protected static final ConfigElementType allConfigElementTypes[] = ConfigElementType.values();
    
    /**
     * Get every type of config element.
     * This method is thread-safe.
     * @return  All config element types.
     */
    public static ConfigElementType[] getAllConfigElementTypes() {
        return allConfigElementTypes;
    }
    
    
    private static HashSet<ConfigElementType> defaultHiddenTypes = null;
    
    /**
     * Built on the first call, after which the same set instance is returned every time, including
     * from getHiddenConfigElementTypes when the attribute is unset; changes to the returned set
     * persist.
     */
    public static final HashSet<ConfigElementType> getDefaultHiddenConfigElementTypes() {
        if (defaultHiddenTypes == null) {
            defaultHiddenTypes = new HashSet<ConfigElementType>();
            
            defaultHiddenTypes.add(ConfigElementType.CONNECTION);
            defaultHiddenTypes.add(ConfigElementType.SUBPATH);
            defaultHiddenTypes.add(ConfigElementType.ROUTER);
            defaultHiddenTypes.add(ConfigElementType.NON_DEBUG_CPU);
            defaultHiddenTypes.add(ConfigElementType.BYPASSED_CPU);
            defaultHiddenTypes.add(ConfigElementType.NO_DRIVER);
        }
        return defaultHiddenTypes;
    }
    
    
    private static HashSet<ConfigElementType> defaultVisibleTypes = null;
    public static final HashSet<ConfigElementType> getDefaultVisibleConfigElementTypes() {
        if (defaultVisibleTypes == null) {
            // Start with a set of all possible types
            defaultVisibleTypes = new HashSet<ConfigElementType>(Arrays.asList(allConfigElementTypes));
            
            // Remove the (Default) hidden types from the (Default) visible types
            defaultVisibleTypes.removeAll(getDefaultHiddenConfigElementTypes());
        }
        return defaultVisibleTypes;
    }
    
    
    
    /**
     * Get a list of view types that are intended to be hidden.  (This method should simply
     * be used to determine whether to SHOW a view- even if the view is specified in this list, it could still
     * be visible by some other means.)
     * @return  List of items to hide.
     */
    public Set<ConfigElementType> getHiddenConfigElementTypes() {
        try {
            // A null attribute means "not set" and falls back to the defaults; a stored empty set
            // means nothing is hidden. Unknown names are dropped.
            Set<String> values = config.getAttribute("com.ti.ccstudio.debug.debugModel.ATTR_HIDE_CONFIG_ELEMENT_TYPES", (Set<String>) null);
            if (values != null) {
                return new HashSet<ConfigElementType>(toElementTypes(values));
            }
        } catch (CoreException e) {
        }
        
        return getDefaultHiddenConfigElementTypes();
    }

    /**
     * Get a list of view types that the user has indicated should be visible.  (This method should simply
     * be used to determine whether to SHOW a view- even if the view is specified in this list, it could still
     * be hidden by some other means.)
     * @return  List of views that can be shown.
     */
    public Set<ConfigElementType> getVisibleConfigElementTypes() {
        try {
            // This reads the hide attribute, not a separate visible list, so when it is set, the
            // hidden and visible results always split all types between them.
            Set<String> values = config.getAttribute("com.ti.ccstudio.debug.debugModel.ATTR_HIDE_CONFIG_ELEMENT_TYPES", (Set<String>) null);
            if (values != null) {
                HashSet<ConfigElementType> types = new HashSet<ConfigElementType>(Arrays.asList(allConfigElementTypes));
                types.removeAll(toElementTypes(values));
                return types;
            }
        } catch (CoreException e) {
        }
        
        return getDefaultVisibleConfigElementTypes();
    }
    
    public List<String> getVisibleThreads() {
        ArrayList<String> ret = new ArrayList<String>();
        try {
            // A missing attribute or any failure while parsing yields the entries collected so
            // far, possibly none.
            String s = config.getAttribute("com.ti.ccstudio.debug.debugModel.ATTR_COMPACT_CONFIG_ELEMENTS", (String) null);
            if (s != null) {
                XMLMemento root = XMLMemento.createReadRoot(new StringReader(s));
                addVisibleThreads(ret, root);
            }
        } catch (Exception e) {
        }
        
        return ret;
    }
    
    
    private void addVisibleThreads(ArrayList<String> hiddenCores, XMLMemento parentMemento) {
        if (parentMemento == null) {
            return; // didn't specify a compact launch
        }

        // Depth-first walk: a node's task name is added before those of its "TargetObject"
        // children.
        String type = parentMemento.getString("type");
        Boolean visible = parentMemento.getBoolean("visible");
        String fullPath = parentMemento.getString("fullPath");
        
        // If this target object is a CPU, router or non-debug CPU that is visible and has a full path, add its task name.
        if (
                ((ConfigElementType.CPU.name().equals(type)) || 
                 (ConfigElementType.ROUTER.name().equals(type)) || 
                 (ConfigElementType.NON_DEBUG_CPU.name().equals(type))) &&
                (visible != null) &&
                (visible) &&
                (fullPath != null) && (fullPath.length() > 0)
        ) {
                String taskName = fullPathToTaskName(fullPath);
                hiddenCores.add(taskName);
        }
        
        // Check if there are children.
        XMLMemento[] childrenMemento = parentMemento.getChildren("TargetObject");
        if (childrenMemento != null) {
            for (XMLMemento current : childrenMemento) {
                addVisibleThreads(hiddenCores, current);
            }
        }
    }

    /**
     * Convert a full path (e.g. connection/.../core) to a task name made of the first and last segments.
     */
    private static String fullPathToTaskName(String fullPath) {
        int firstSeparator = fullPath.indexOf("/");
        int lastSeparator = fullPath.lastIndexOf("/");
        
        // No separator means the path is already a single segment and is returned as is.
        if (firstSeparator == -1) {
            return fullPath;
        }
        
        String connectionName = fullPath.substring(0, firstSeparator);
        String coreName = fullPath.substring(lastSeparator + 1);
        // Example: "conn/sub/core" gives "conn/core"; with exactly one separator, as in
        // "conn/core", the input comes back unchanged.
        return connectionName + "/" + coreName;
    }

    /**
     * Converts a set of type String to a list of ConfigElementType's.  
     * - values that are not valid values in ConfigElementType will be ignored.
     * @param values  Each item should be a name from ConfigElementType
     * @return
     */
    public static ArrayList<ConfigElementType> toElementTypes(Set<String> values) {
        if (values != null) {
            ArrayList<ConfigElementType> answer = new ArrayList<ConfigElementType>(values.size());
            for (Iterator<String> it = values.iterator(); it.hasNext();) {
                try {
                    // valueOf throws for unknown names and for null elements; both are skipped, so
                    // the list can be shorter than the set. Order follows the set's iteration
                    // order.
                    answer.add(ConfigElementType.valueOf(it.next()));
                } catch (Exception e) {
                }
            }
            return answer;
        }
        return new ArrayList<ConfigElementType>(0);
    }
    
    
    /**
     * Get the GroupInfo structure specified in the config (specifies core groupings).
     * @return
     */
    public GroupInfo getGroupInfo() {
        String memento = null;
        try {
            // A missing attribute or read failure passes null to GroupInfo.
            memento = config.getAttribute("com.ti.ccstudio.debug.debugModel.ATTR_GROUP_LIST", (String) null);
        } catch (CoreException e) {
        } 
        return new GroupInfo(memento);
    }
    
    
    /**
     * Get the project associated with a CPU in the target configuration being debugged.
     * (If CPUs are to be synchronized, then return the project associated with the ISA
     * of the given CPU.)
     * 
     * @param cpuInfo The CPU that the project is associated with.
     * @return  An IProject in the workspace.
     */
    public IProject getProject(ICPUInfo cpuInfo) {
        String attr = (String) getCPUSpecificAttribute(cpuInfo, "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT");
        return findProject(attr);
    }

    
    /**
     * Get the project associated with a CPU or group for this launch.
     * @param cpuOrGroup The CPU or group that the project is associated with.
     * @return  An IProject in the workspace or NULL.
     */
    public IProject getProject(String cpuOrGroup) {
        // The CPU or group string is used as given, regardless of the synchronization setting.
        String attributeName = makeAttributeComposite(cpuOrGroup, "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT");
        String attr = (String) getAttributeValue(attributeName);
        return findProject(attr);
    }
    
    /**
     * Find and return the IProject with a matching name.
     * The search will be quick: just use ResourcesPlugin.getWorkspace().getRoot().findMember(name)
     * @param name  The name of the project to search for.
     * @return  The IProject in the workspace or NULL (if none was found).
     */
    public static IProject findProject(String name) {
        if ((name == null) || (name.length() == 0)) {
            return null;
        }
        // findMember can return a folder or file for a multi-segment name; anything that is not a
        // project gives null.
        IResource x = ResourcesPlugin.getWorkspace().getRoot().findMember(name);
        if (x instanceof IProject) {
            return (IProject)x;
        } 
        return null;
    }
    
    /**
     * Get the CPU specific (un-resolved) program attribute.
     * 
     * - Note: do not assume that if getProgramUnresolved(cpu) returns a String object,
     *         that there are no unresolved variables (e.g. ${var_x}).
     * 
     * @param CPUOrISA
     * @return
     */
    public String getProgramUnresolved(String CPUOrISA) {
        String attr = makeAttributeComposite(CPUOrISA, "com.ti.ccstudio.debug.debugModel.ATTR_PROGRAM");
        return (String) getAttributeValue(attr);
    }

    
    /**
     * Get the program specified for the given CPU, with variables resolved.
     * 
     * - Uses the CPU's full path (or ISA, if CPUs are synchronized) to search for an attribute.
     * 
     * @param cpuWrapper
     * @return  The program.
     */
    public String getProgram(CPUWrapper cpuWrapper) {
        String attr = (String) getCPUSpecificAttribute(cpuWrapper, "com.ti.ccstudio.debug.debugModel.ATTR_PROGRAM");
        return DynamicVariableResolver.performStringSubstitution(attr);
    }
    
    
    /**
     * This method just returns files (associated with the given "CPU or ISA") that should be loaded by the launch configuration,
     * regardless of any other settings in the launch configuration. 
     * 
     * This method does not attempt to account for the load program attribute, 
     * so it should only be used in specific and limited cases.
     * 
     * @param CPUOrISA
     * @return The program with variables resolved, or null if none is set.
     */
    public String getProgram(String CPUOrISA) {
        Object value = getProgramUnresolved(CPUOrISA);
        // A null value is returned as null without attempting variable substitution.
        if (value instanceof String) {
            String s = (String) value;
            return DynamicVariableResolver.performStringSubstitution(s);
        } 
        return null;
    }

    
    /**
     * Get the MRU program for the specified cpu or ISA.
     * @param cpuorISA  CPU full path or ISA
     * @return
     */
    public String getMRUProgram(String cpuorISA) {
        // This key does not match any prefix in getDefaultValue, so an unset value reads as null.
        String attr = makeAttributeComposite(cpuorISA, "com.ti.ccstudio.debug.debugModel.MRU_PROGRAM");
        Object value = getAttributeValue(attr);
        if (value instanceof String) {
            return DynamicVariableResolver.performStringSubstitution((String) value);
        } else {
            return null;
        }
    }
    
    
    public boolean getSwtichPerspecitve() {
        Object obj = getAttributeValue("com.ti.ccstudio.debug.debugModel.ATTR_NO_PERSPECTIVE_SWITCH");
        if (obj instanceof Boolean) {
            // The stored flag means "no switch", so it is inverted; unset reads as false and gives
            // true.
            return !(Boolean)obj;
        } else {
            return true;
        } 
    }
    
    
    /**
     * Get the CPU-specific debugger properties attribute.
     * 
     * @param cpuInfo
     * @return
     */
    public String getDebuggerProperties(ICPUInfo cpuInfo) {
        return (String) getCPUSpecificAttribute(cpuInfo, "com.ti.ccstudio.debug.debugModel.ATTR_DEBUGGER_PROPERTIES");
    }
    

    public ATTR_LOAD_PROGRAM_VALUES getLoadProgram(ICPUInfo cpuInfo) {
        ATTR_LOAD_PROGRAM_VALUES ret = ATTR_LOAD_PROGRAM_VALUES.ALL;
        String value = (String) getCPUSpecificAttribute(cpuInfo, "com.ti.ccstudio.debug.debugModel.ATTR_LOAD_PROGRAM");
        try {
            // An unset per-CPU key reads as "ALL" through getDefaultValue, and a stored string
            // that names no constant also falls back to ALL.
            ret = ATTR_LOAD_PROGRAM_VALUES.valueOf(value);
        } catch(IllegalArgumentException e) {
        }
        return ret;
    }

    /**
     * Retrieve the attribute value, providing properly typed default values. Must register default value
     * in getDefaultValue to support this method.
     * @param attribute
     * @return
     */
    protected Object getAttributeValue(String attribute) {
        try {
            Object defaultValue = getDefaultValue(attribute);
            // The type of the registered default picks the getAttribute overload. Attributes with
            // no registered default are read as Strings, so list or set attributes must be read
            // through config directly, as getScriptVars and the config element type methods do.
            if (defaultValue == null || defaultValue instanceof String) {
                return config.getAttribute(attribute, (String) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                return config.getAttribute(attribute, (Boolean) defaultValue);
            } else {
                // A default that is neither String nor Boolean is never read from the
                // configuration; this method always returns null for it.
                return null;
            }
        } catch (CoreException e) {
            // Read failures are logged and reported as null, the same as an unset attribute with
            // no default.
            CCSDebugPlugin.log(e);
            return null;
        }
    }
    
    
    /**
     * Combine a CPU name (or virtual ISA CPU) with an attribute name (ATTR_PROGRAM), in a composite attribute (by appending a dot + CPU).
     * @param CPUorISA A CPU (or CPU.getISA(), for a ProxyCPU)
     * @param attribute The attribute name (e.g. ATTR_PROGRAM)
     * @return  A composite attribute, which has the configFilename embedded.  Similar to: ATTR_PROGRAM.<targetConfigFilename>.<cpuGlobalId>
     */
    public String makeAttributeComposite(String CPUorISA, String attribute) {
        // These asserts run only with assertions enabled; otherwise an empty configuration file
        // name yields a key like "attr..cpu".
        assert (attribute != null) && (attribute.length() > 0);
        assert (CPUorISA != null) && (CPUorISA.length() > 0);
        String targetConfigFilename = getTargetConfigFilename();
        assert (targetConfigFilename != null) && (targetConfigFilename.length() > 0);
        
        // The key embeds only the target configuration file name, not its directory, so two
        // configurations with the same file name in different folders share per-CPU settings, and
        // renaming the file leaves existing per-CPU keys unread. Example: ATTR_PROGRAM,
        // "C:/cfg/board.ccxml" and CPU "conn/core" give "...ATTR_PROGRAM.board.ccxml.conn/core".
        return attribute + "." + targetConfigFilename + "." + CPUorISA;
    }
    
    /**
     * Combine a CPU name (or virtual ISA CPU) with an attribute name (i.e. ATTR_PROGRAM), in a composite attribute (by appending a dot + CPU).
     * @param CPUorISA A CPU (or CPU.getISA(), for a ProxyCPU)
     * @param attribute The attribute name (e.g. ATTR_PROGRAM)
     * @param targetConfigFilename - the name (not path) of the target configuration XML file to be used by the launch.
     * @return  A composite attribute, which has the configFilename embedded.  Similar to: ATTR_PROGRAM.<targetConfigFilename>.<cpuGlobalId>
     */
    public static String makeAttributeComposite(String CPUorISA, String attribute, String targetConfigFilename) {
        assert (attribute != null) && (attribute.length() > 0);
        assert (CPUorISA != null) && (CPUorISA.length() > 0);
        assert (targetConfigFilename != null) && (targetConfigFilename.length() > 0);
        
        return attribute + "." + targetConfigFilename + "." + CPUorISA;
    }

    /**
     * Combine a CPU name (or virtual ISA CPU) with an attribute name (i.e. ATTR_PROGRAM), in a composite attribute (by appending a dot + CPU).
     * @param CPUorISA A CPU (or CPU.getISA(), for a ProxyCPU)
     * @param attribute The attribute name (e.g. ATTR_PROGRAM)
     * @return  A composite attribute, which has no targetConfigFilename embedded.  Similar to: ATTR_PROGRAM.<cpuGlobalId>
     */    
    public static String makeAttributeCompositeNoTargetConfigName(String CPUorISA, String attribute) {
        assert (attribute != null) && (attribute.length() > 0);
        assert (CPUorISA != null) && (CPUorISA.length() > 0);
        
        return attribute + "." + CPUorISA;
    }
    
    
    /**
     * Get an attribute name (i.e. ATTR_PROGRAM, or ATTR_DEBUGGER_PROPERTIES) for mapping based
     * on the given CPU. 
     * @param cpuInfo
     * @param attribute
     * @return
     */
    protected String makeAttributeComposite(ICPUInfo cpuInfo, String attribute) {
        String suffix;
        // When CPUs are synchronized, every CPU of one ISA reads the same key, so a setting stored
        // under a full path is ignored until synchronization is turned off again.
        if (getCPUsSynched()) {
            suffix = cpuInfo.getISA();
        } else {
            suffix = cpuInfo.getFullPath();
        } 
        return makeAttributeComposite(suffix, attribute);
    }
    
    
    /**
     * Look up the setting for the given CPU, using the composite attribute name built from
     * the CPU (its ISA if CPUs are synchronized, otherwise its full path).
     * 
     * @param cpuInfo The CPU object
     * @param attrName The attribute to lookup (the value must be String or Boolean)
     * @return The (String or Boolean) value of the attribute requested 
     */
    protected Object getCPUSpecificAttribute(ICPUInfo cpuInfo, String attrName) {
        return getAttributeValue(makeAttributeComposite(cpuInfo, attrName));
    }
    
    protected Object getCPUSpecificStringAttributeNoTargetConfigName(ICPUInfo cpuInfo, String attrName) {
        // Always keyed by full path with no configuration file name, as "attr.<fullPath>",
        // whatever the synchronization setting.
        return getAttributeValue(makeAttributeCompositeNoTargetConfigName(cpuInfo.getFullPath(), attrName));
    }

    /**
     * Look up the setting for the given CPU, using the composite attribute name built from cpuName.
     * 
     * @param cpuName The CPU name
     * @param attrName The attribute to lookup (the value must be String or Boolean)
     * @return The (String or Boolean) value of the attribute requested 
     */
    protected Object getCPUSpecificAttribute(String cpuName, String attrName) {
        return getAttributeValue(makeAttributeComposite(cpuName, attrName));
    }

    
    
    /**
     * Get the source locator director, initialized from the stored memento or with defaults.
     **/
    public CCSSourceLookupDirector getSourceLookupDirector() throws CoreException {
        String memento = config.getAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, (String) null);
        String type = config.getAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, (String) null);
        if (type == null) {
            // Without a stored locator id, the locator declared by the launch configuration type
            // is used.
            ILaunchConfigurationType configType = config.getType();
            type = configType.getSourceLocatorId();
        }
        // The locator registered for the type must be a CCSSourceLookupDirector, or this cast
        // throws ClassCastException.
        CCSSourceLookupDirector director = (CCSSourceLookupDirector) getLaunchManager().newSourceLocator(type);
        // No stored memento means the director starts from its defaults for this configuration.
        if (memento == null) {
            director.initializeDefaults(config);
        } else {
            director.initializeFromMemento(memento, config);
        }
        return director;
    }
    
    protected ILaunchManager getLaunchManager() {
        return DebugPlugin.getDefault().getLaunchManager();
    }
    
    
    /**
     * Provide a list of each supported attribute and its default (when the attribute is not defined).
     * @param attrName
     * @return
     */
    public Object getDefaultValue(String attrName) {
        if (attrName.equals("com.ti.ccstudio.debug.debugModel.ATTR_USE_DEFAULT_TARGET_CONFIG")) {
            return false;
        } else if (attrName.equals("com.ti.ccstudio.debug.debugModel.ATTR_SYNC_COMPATIBLE_CPUS")) {
            return false;
        } else if (attrName.equals("com.ti.ccstudio.debug.debugModel.ATTR_SHARED_CONSOLE_MULTICPUS")) {
            return true;
        } else if (attrName.equals("com.ti.ccstudio.debug.debugModel.ATTR_SHOW_ONLY_CORES_WITH_PROGRAMS")) {
            return false;
        } else if (attrName.startsWith("com.ti.ccstudio.debug.debugModel.ATTR_LOAD_PROGRAM")) {
            return ATTR_LOAD_PROGRAM_VALUES.ALL.toString();
        } else if (attrName.startsWith("com.ti.ccstudio.debug.debugModel.ATTR_LAUNCH_SCRIPT_BASED")) {
            return false;
        } else if (attrName.startsWith("com.ti.ccstudio.debug.debugModel.ATTR_NO_PERSPECTIVE_SWITCH")) {
            return false;
        } else {
            return null;
        }
    }
    
    
    /**
     * Count number of valid enum value for specified ATTR from which it is possible
     * to retrieve a specific value. In order to get an enum value in form of String,
     * one may use getEnumValue(attrName, index) where index is in [0, count - 1].
     * @param attrName
     * @return
     */
    public int getEnumCount(String attrName) {
        if (attrName.startsWith("com.ti.ccstudio.debug.debugModel.ATTR_LOAD_PROGRAM")) {
            return ATTR_LOAD_PROGRAM_VALUES.values().length;
        } else {
            return 0;
        }        
    }
    
    
    /**
     * Get specific enum value for the specified ATTR. 
     * @param attrName
     * @param index
     * @return
     */
    public String getEnumValue(String attrName, int index) {
        if (attrName.startsWith("com.ti.ccstudio.debug.debugModel.ATTR_LOAD_PROGRAM")) {
            int count = getEnumCount(attrName);
            // Indexes outside 0 to count - 1 give null rather than throwing.
            if (index >= 0 && index < count) {
                return ATTR_LOAD_PROGRAM_VALUES.values()[index].toString();
            } else {
                return null;
            }
        }
        return null;
    }


    /**
     * Prompt the user (to select the CPUs to debug)
     * @param projectName  The name of the project associated with the launch.
     * @param matchedCpus  The CPUs offered for selection
     * @param code  The status code identifying the prompt
     * @return  A list of ICPUs (could be NULL)
     */
    public ICPUInfo[] chooseTarget(String projectName, List<ICPUInfo> matchedCpus, int code) {
        // The first status only locates the handler; the second, carrying the caller's code, is
        // what the handler is asked to handle.
        IStatus promptStatus = new Status(IStatus.INFO, "org.eclipse.debug.ui", 200, "", null);
        IStatus projChooseCorePromptStatus = new Status(IStatus.INFO, "com.ti.ccstudio.debug", code, "", null);
        
        IStatusHandler prompter = DebugPlugin.getDefault().getStatusHandler(promptStatus);
        // No handler is registered, for example without a UI, so no CPUs are chosen.
        if (prompter == null) {
            return null;
        }
        
        try {
            // Call the status handler, passing the parameters in.
            Object answer = prompter.handleStatus(
                    projChooseCorePromptStatus, 
                    new Object[] { projectName, matchedCpus });
            // ICPUInfo[] is also an Object[], so it is checked first and returned without copying;
            // other arrays are filtered, and non-ICPUInfo elements are dropped.
            if ((answer != null) && (answer instanceof ICPUInfo[])) {
                return (ICPUInfo[]) answer;
            } else if ((answer != null) && (answer instanceof Object[])) {
                Object[] x = (Object[]) answer;
                ArrayList<ICPUInfo> y = new ArrayList<ICPUInfo>(x.length);
                for (int i = 0; i<x.length; i++) {
                    if (x[i] instanceof ICPUInfo) {
                        y.add( (ICPUInfo) x[i] );
                    }
                }
                return y.toArray(new ICPUInfo[y.size()]);
            } 
        } catch (CoreException e) {
        }
        return null;
    }
    
    
    /**
     * Prompt a  (yes or NO) question to the user. (The actual message shown is based on 'code' and 'params'.)
     * @param code  The status code identifying the prompt
     * @param params  The parameters passed to the prompt
     * @return  The answer, or NULL if there is none
     */
    public Boolean promptYesNoQuestion(int code, Object[] params) {
        IStatus promptStatus = new Status(IStatus.INFO, "org.eclipse.debug.ui", 200, "", null);
        IStatus projChooseCorePromptStatus = new Status(IStatus.INFO, "com.ti.ccstudio.debug", code, "", null);
        
        IStatusHandler prompter = DebugPlugin.getDefault().getStatusHandler(promptStatus);
        if (prompter == null) {
            return null;
        }
        
        try {
            Object answer = prompter.handleStatus(
                    projChooseCorePromptStatus,
                    params);
            // Any non-Boolean answer, a missing handler, or a CoreException gives null, so callers
            // can tell "no answer" from false.
            if ((answer != null) && (answer instanceof Boolean)) {
                return (Boolean) answer;
            }
        } catch (CoreException e) {
        }
        return null;
    }


    public boolean getShowOnlyCoresWithPrograms() {
        Object obj = getAttributeValue("com.ti.ccstudio.debug.debugModel.ATTR_SHOW_ONLY_CORES_WITH_PROGRAMS");
        // Unset reads as false through getDefaultValue; a non-Boolean value also gives false.
        if (obj instanceof Boolean) {
            return (Boolean)obj;
        } else {
            return false;
        } 
    }

}
