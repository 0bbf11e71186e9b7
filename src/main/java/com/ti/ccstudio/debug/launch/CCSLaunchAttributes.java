package com.ti.ccstudio.debug.launch;

/**
 * Launch configuration attributes.
 */
public interface CCSLaunchAttributes
{

    /**
     * Identifier for the launch configuration attribute which specifies the
     * project to be launched.
     */
    public static final String ATTR_PROJECT = "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT";

    /**
     * Identifier for the launch configuration attribute which specifies the
     * program to be launched.
     */
    public static final String ATTR_PROGRAM = "com.ti.ccstudio.debug.debugModel.ATTR_PROGRAM";

    /**
     * Identifier for the launch configuration attribute which specifies whether
     * to load all or symbols only
     */
    public static final String ATTR_LOAD_PROGRAM = "com.ti.ccstudio.debug.debugModel.ATTR_LOAD_PROGRAM";

    /**
     * Values for the ATTR_LOAD_PROGRAM setting. If a value is stored by name() or ordinal(),
     * renaming or reordering these constants changes what saved configurations read back.
     */
    public static enum ATTR_LOAD_PROGRAM_VALUES
    {
        /**
         * SYBMOLS_ONLY is the exact constant name, so any lookup by name must use this spelling.
         */
        ALL, SYBMOLS_ONLY
    }

    /**
     * Identifier for the launch configuration attribute which specifies the
     * target configuration to use.
     */
    public static final String ATTR_TARGET_CONFIG = "com.ti.ccstudio.debug.debugModel.ATTR_TARGET_CONFIG";

    /**
     * Identifier for the launch configuration attribute which specifies
     * startup script to run upon launch of the TI debug model.
     */
    public static final String ATTR_LAUNCH_SCRIPT = "com.ti.ccstudio.debug.debugModel.ATTR_LAUNCH_SCRIPT";

    /**
     * Identifier for the launch configuration attribute which specifies
     * whether the launch is script based.
     */
    public static final String ATTR_LAUNCH_SCRIPT_BASED = "com.ti.ccstudio.debug.debugModel.ATTR_LAUNCH_SCRIPT_BASED";

    /**
     * Identifier for the launch configuration attribute which holds the
     * launch script variables.
     */
    public static final String ATTR_LAUNCH_SCRIPT_VARS = "com.ti.ccstudio.debug.debugModel.ATTR_LAUNCH_SCRIPT_VARS";

    /**
     * Identifier for the launch configuration attribute which specifies the
     * script to run upon termination of the TI debug model.
     */
    public static final String ATTR_TERMINATE_SCRIPT = "com.ti.ccstudio.debug.debugModel.ATTR_TERMINATE_SCRIPT";

    
    /**
     * Identifier for the launch configuration attribute which specifies if the
     * default target configuration is to be used.
     */
    public static final String ATTR_USE_DEFAULT_TARGET_CONFIG = "com.ti.ccstudio.debug.debugModel.ATTR_USE_DEFAULT_TARGET_CONFIG";

    /**
     * Identifier for the launch configuration attribute which specifies whether
     * to sync compatible cpus.
     */
    public static final String ATTR_SYNC_COMPATIBLE_CPUS = "com.ti.ccstudio.debug.debugModel.ATTR_SYNC_COMPATIBLE_CPUS";
    
    /**
     * Identifier for the launch configuration attribute to have a shared
     * console for multicores.
     */
    public static final String ATTR_SHARED_CONSOLE_MULTICPUS = "com.ti.ccstudio.debug.debugModel.ATTR_SHARED_CONSOLE_MULTICPUS";
    
    /**
     * Identifier for the launch configuration attribute that controls showing only cores with
     * programs. It uses the same key prefix as the other attributes.
     */
    public static final String ATTR_SHOW_ONLY_CORES_WITH_PROGRAMS = "com.ti.ccstudio.debug.debugModel.ATTR_SHOW_ONLY_CORES_WITH_PROGRAMS";
    
    /**
     * Identifier for the launch configuration attribute which specifies the
     * custom layer debugger properties.
     */
    public static final String ATTR_DEBUGGER_PROPERTIES = "com.ti.ccstudio.debug.debugModel.ATTR_DEBUGGER_PROPERTIES";

    /**
     * Identifier for the launch configuration attribute which specifies the
     * config element types to hide in Target Configurations view.
     */
    public static final String ATTR_HIDE_CONFIG_ELEMENT_TYPES = "com.ti.ccstudio.debug.debugModel.ATTR_HIDE_CONFIG_ELEMENT_TYPES";

    /**
     * Identifier for the launch configuration attribute which specifies whether
     * the configuration elements should be displayed in compact mode.
     */
    public static final String ATTR_COMPACT_CONFIG_ELEMENTS = "com.ti.ccstudio.debug.debugModel.ATTR_COMPACT_CONFIG_ELEMENTS";

    /**
     * Identifier for the launch configuration attribute which specifies the
     * property group list.
     */
    public static final String ATTR_GROUP_LIST = "com.ti.ccstudio.debug.debugModel.ATTR_GROUP_LIST";

    /**
     * Identifier for the launch configuration attribute which specifies the CPUs
     * to use with the specified project.
     */
    public static final String ATTR_CPUS_WITH_PROJECT = "com.ti.ccstudio.debug.debugModel.ATTR_CPUS_WITH_PROJECT";

    /**
     * Identifier for the launch configuration attribute used for the "Most
     * Recently Used" program.
     */
    public static final String ATTR_MRU_PROGRAM = "com.ti.ccstudio.debug.debugModel.MRU_PROGRAM";

    /**
     * Identifier for a launch configuration attribute which when set, causes
     * CCS not to transition to the CCS Debug Perspective upon successful launch.
     */
    public static final String ATTR_NO_PERSPECTIVE_SWITCH = "com.ti.ccstudio.debug.debugModel.ATTR_NO_PERSPECTIVE_SWITCH";

    /**
     * Memento node and property names.
     */
    public static final String MEMENTO_NODE_FILTERED_TARGET_DATA = "filteredTargetData";
    /**
     * These memento names are keys in persisted data. Changing a string means data saved under the
     * old key is no longer found.
     */
    public static final String MEMENTO_NODE_TARGET_OBJECT = "TargetObject";
    public static final String MEMENTO_PROPERTY_VISIBLE = "visible";
    public static final String MEMENTO_PROPERTY_TYPE = "type";
    public static final String MEMENTO_PROPERTY_FULLPATH = "fullPath";
    public static final String MEMENTO_PROPERTY_ID = "id";
    public static final String MEMENTO_PROPERTY_ISA = "isa";

    /**
     * Node and property names for saved group information. They follow the same rule: the strings
     * must stay the same across saves.
     */
    public static final String MEMENTO_NODE_GROUP_INFO_DATA = "groupInfoData";
    public static final String MEMENTO_NODE_THREAD = "thread";
    public static final String MEMENTO_NODE_GROUP = "group";
    public static final String MEMENTO_PROPERTY_DISPLAY_NAME = "display_name";
    public static final String MEMENTO_PROPERTY_SYNC_GROUP = "sync_group";
    public static final String MEMENTO_PROPERTY_AUTOLOAD_GROUP = "autoload_group";

    /**
     * The memento node name is "cpus_with_project". The launch attribute ATTR_CPUS_WITH_PROJECT
     * has a different key.
     */
    public static final String MEMENTO_NODE_CPUS_WITH_PROJECT = "cpus_with_project";

    /**
     * Debugger properties
     */
    public static final String DS_PROP_CONNECT_ON_STARTUP = "ConnectOnStartup"; //$NON-NLS-1$
    /**
     * Debugger property keys are matched as exact strings. The NON-NLS marker keeps them out of
     * translation.
     */
    public static final String DS_PROP_ENABLE_INSTALLED_BREAKPOINT = "EnableInstalledBreakpoint";  //$NON-NLS-1$
    public static final String DS_PROP_IGNORE_SOFT_LAUNCH_FAILURE = "IgnoreSoftLaunchFailures";    //$NON-NLS-1$

    /**
     * Separate keys control auto-run on restart and on reset, so each event can be turned on by
     * itself.
     */
    public static final String DS_PROP_AUTORUN_TO_LABEL_ON_RESTART = "AutoRunToLabelOnRestart";  //$NON-NLS-1$

    public static final String DS_PROP_AUTORUN_TO_LABEL_ON_RESET = "AutoRunToLabelOnReset"; //$NON-NLS-1$

    /**
     * This key holds the label name. The two keys above only switch auto-run on or off.
     */
    public static final String DS_PROP_AUTORUN_TO_LABEL_NAME = "AutoRunToLabelName";   //$NON-NLS-1$

}
