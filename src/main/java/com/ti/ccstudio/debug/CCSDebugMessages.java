package com.ti.ccstudio.debug;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public class CCSDebugMessages {
	private static final String BUNDLE_NAME = "com.ti.ccstudio.debug.CCSDebugMessages";//$NON-NLS-1$

	/**
	 * Loaded eagerly when the class initializes; a missing bundle makes initialization fail, so no
	 * member of this class can be used. BUNDLE_NAME equals the class name, so this and the NLS
	 * fields below read the same properties file.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	// DebugPlugin
	public static String DebugPlugin_internalError;
	// LaunchDelegate
	public static String LaunchDelegate_error_serverShutdown;
	public static String LaunchDelegate_task_launching;
	public static String LaunchDelegate_task_assign_project;
	// LoadProgramHandler
	public static String LoadProgramHandler_error_dialog_title;
	// LoadSymbolsHandler
	public static String LoadSymbolsHandler_error_dialog_title;
	public static String DebugPlugin_Terminating_Debug_Session_message;
	public static String DebugPlugin_Terminating_Debug_Session_message_subtaks;
	public static String Context_invalid_thread;
	public static String Context_invalid_bpManager;
	// Context
	public static String Context_invalid_memory;
	public static String Context_invalid_execution;
	
	// SourceContainerType
	public static String Source_locator_file_not_found;
	public static String Source_locator_failed;
	public static String CPUSpecificSourceContainerType_InvalidMemento;
	public static String CPUSpecificSourceContainerType_MementoExpected;
	public static String CPUSpecificSourceContainerType_TypeExpected;
	public static String CPUSpecificSourceContainerType_Valid;
	public static String CPUSpecificSourceContainerType_MappingExpected;
	public static String ModuleMappingSourceContainerType_MementoExpected;
	public static String ModuleMappingSourceContainerType_TypeExpected;
	public static String ModuleMappingSourceContainerType_Valid;
	public static String ModuleMappingSourceContainerType_MappingExpected;
	public static String ModuleMappingSourceContainerType_InvalidMemento;
	

	// LaunchQuestionStatusHandler

	public static String LaunchQuestionStatusHandler_question_continueWithNoProgramLoaded;

	public static String LaunchQuestionStatusHandler_question_multipleCompatibleCores;

	public static String LaunchQuestionStatusHandler_question_multipleCompatibleCoresRelaunch;

	public static String LaunchQuestionStatusHandler_question_multipleCompatibleCoresDebugProperties;

	public static String LaunchDelegate_error_unspecifiedError;

	public static String LaunchQuestionStatusHandler_ProbeSelection_Multi;

	public static String LaunchQuestionStatusHandler_ProbeSelection_NotExist;

	public static String LaunchDelegate_searching_for_advice;

	public static String LaunchDelegate_searching_for_advice_in;

	public static String LaunchDelegate_title_ULP_advice;

	public static String LaunchQuestionStatusHandler_question_continueAfterAdvice;

	public static String LaunchDelegate_always_launch_without_asking;

	public static String LaunchDelegate_CopyLaunchProperties_Title;

	public static String LaunchDelegate_CopyLaunchProperties_Message_Multiple;

	public static String LaunchDelegate_CopyLaunchProperties_Message_Single;

	/**
	 * Returns the string with the specified key in the resource bundle.
	 * If there is no string with the specified key, the key is returned.
	 * @param key key to use in resource bundle lookup
	 * @return localized version of message
	 */
	public static String getString(String key ) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Falling back to the key keeps callers from failing on a missing entry and shows
			// which key is absent.
			return key;
		}
	}

	// load our message bundle and intialize all the message strings.
	static {
		// NLS assigns each public static String field from the bundle key with the same name, so
		// renaming a field without renaming its key breaks that message.
		NLS.initializeMessages(CCSDebugMessages.class.getName(), CCSDebugMessages.class);
	}

	/**
	 * Only static members are used.
	 */
	private CCSDebugMessages() {
		// Prevent object instantiation
	}


	/**
	 * Returns the string with the specified key in the resource bundle,
	 * formatted with the given arguments. If there is no string with the
	 * specified key, the key is returned.
	 * 
	 * @param key key to use in resource bundle lookup
	 * @param args arguments for the message format
	 * @return String
	 */
	public static String getString(String key, Object[] args) {
		try {
			String str = RESOURCE_BUNDLE.getString(key);
			// Only a missing key falls back. A malformed pattern or a bad argument makes
			// MessageFormat.format throw IllegalArgumentException to the caller.
			return MessageFormat.format(str, args);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	

}
