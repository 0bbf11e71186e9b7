package com.ti.ccstudio.debug.internal;

/**
 * Interface containing preference constants for 
 * the different preferences for CCS Debug Model
 * 
 *
 */
public interface ICCSDebugPreferences {

    /** Designer debug UI preference ID**/
    public static final String ID__CCSDebugUI = "com.ti.ccstudio.debug.ui";

    /**Preference constant for the auto refresh option interval. */
    public static final String PREF__CONTINUOUS_REFRESH_INTERVAL = "CONTINUE_REFRESH_INTERVAL";

    /** Preference constant for the auto refresh option disable on program stop*/
    public static final String PREF__CONTINUOUS_REFRESH_AUTO_DISABLE_ON_SEVERE_ERROR = "CONTINUE_REFRESH_AUTO_DISABLE_ON_SEVERE_ERROR";

    /** Preference constant for rebuilding the program before loading. */
    public static final String PREF__REBUILD_PROGRAM_BEFORE_LOADING = "REBUILD_PROGRAM_BEFORE_LOADING";

    /** Preference constant for  reloading the program if the file changes. */
    public static final String PREF__RELOAD_PROGRAM_IF_CHANGED = "RELOAD_PROGRAM_IF_CHANGED";

    /**
     * Preference constant path for the loaded module mru list.
     * This is actually stored by using 0,1,2...10 appended 
     */
    public static final String PREF__LOADED_MODULE_MRU_PREFIX  = "MODULES_MRU_PATH";

    /** Preference constant wfor the code offset */
    public static final String PREF__MODULE_CODE_OFFSET = "MODULES_CODE_OFFSET";

    /** Preference constant for the data offset */
    public static final String PREF__MODULE_DATA_OFFSET = "MODULES_DATA_OFFSET";

    /**
     * Preference constant for hiding symbols with $ sign
     */
    public static final String PREF__HIDE_SYMBOLS_WITH_DOLLAR_SIGN = "HIDE_SYMBOLS_WITH_DOLLAR_SIGN";

    /**
     * Preference constant for hiding double underscore symbols. 
     */
    public static final String PREF__HIDE_SYMBOLS_WITH_DOUBLE_UNDERSCORE = "HIDE_SYMBOLS_WITH_DOUBLE_UNDERSCORE";

    /**
     * Preference constant for hiding library symbols (not in the user code space)
     */
    public static final String PREF__HIDE_LIBRARY_SYMBOLS = "HIDE_LIBRARY_SYMBOLS";

    /**Preference constant for creating a breakpoint for each thread when in multiprocessor/multithreaded.*/
    public static final String PREF__CREATE_BREAKPOINT_FOR_THREADS = "CREATE_BREAKPOINT_FOR_THREADS";

    /** Show devices that are not relevant in non debug mode **/
    public static final String PREF__SHOW_NON_DEBUGABBLE_DEVICES = "SHOW_NON_DEBUGABBLE_DEVICES";

    /**
     * Preference constant indicating if we should prompt the user for advisor 
     * notices/remarks when launching the debug session
     */
    public static final String PREF_PORMPT_FOR_ADVISOR_REMARKS_ON_LAUNCH = "PROMPT_FOR_ADVISOR_REMARKS_ON_LAUNCH";

    /** Preference constant indicating if the user is prompted for the sync group */
    public static final String PREF_PORMPT_FOR_SYNC_GROUP = "PREF_PORMPT_FOR_SYNC_GROUP";

    /** Preference constant indicating if group names in Eclipse should be sorted by name or by ID**/
    public static final String PREF_SORT_GROUPS_BY_NAME = "PREF_SORT_GROUPS_BY_NAME";
    /**
     * Preference constant for reloading the program associated with a
     * previous session.
     */
    public static final String PREF__RELOAD_ASSOCIATED_PROGRAM = "RELOAD_ASSOCIATED_PROGRAM";

}
