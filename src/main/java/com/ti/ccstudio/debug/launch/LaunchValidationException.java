package com.ti.ccstudio.debug.launch;

/**
 * Validation failure carrying an AttributeError code and optional detail strings. Callers receive
 * it through a one-element cause array.
 */
public class LaunchValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum AttributeError {
		NO_ERROR,
		TARGET_CONFIG_FILE_NOT_SPECIFIED,
		TARGET_CONFIG_FILE_NOT_ACCESSIBLE,
		TARGET_CONFIG_FILE_INVALID,
		PROJECT_DOES_NOT_HAVE_CONFGI_FILE,
		PROJECT_IS_NOT_DEVICE_SPECIFIC,
		PROJECT_ISA_DOES_NOT_MATCH_ANY_CPU,
		PROJECT_ISA_MATCHES_MORE_THAN_ONE_CPU,
		SOURCE_LOOKUP_CANNOT_BE_SET,
		DEBUGGER_INITIALIZATION_ERROR,  //debugger failed to start for the unknown reason  
		DEBUGGER_SESSION_ALREADY_IN_PROGRESS,
		DEBUGGER_TARGET_CONNECTION_FAILED,
		DEBUGGER_TARGET_LOAD_FAILED,
		DEBUGGER_INITIALIZATION_ERROR_NO_INFO,
		PROJECT_PROPERTY_CANNOT_BE_SET,
		PROJECTS_CLOSED_OR_DELETED,
		LAUNCH_CONFIG_CANNOT_BE_DELETED,
		LAUNCH_CONFIG_CANNOT_BE_CHANGED,
		LAUNCH_CONFIG_FOLDER_CANNOT_BE_CREATED,
		//Validation error identified by one of the launches (could be any of external, 
		//project-independent ones)
		LAUNCH_COMPONENT_VETO, 
		
	}		

	AttributeError error;
	/**
	 * Stays empty for the constructors without details, so getDetails does not return null for
	 * them.
	 */
	String[] details = new String[0];
	
	public LaunchValidationException(AttributeError error)
	{
		this.error = error;
	}

	public LaunchValidationException(AttributeError error, String ...details)
	{
		this.error = error;
		this.details = details;
	}


	public LaunchValidationException(AttributeError error, Throwable cause) 
	{
		// The wrapped exception is kept as the cause and supplies the message.
		super(cause);
		this.error = error;
	}

	public AttributeError getError()
	{
		return error;
	}

	/**
	 * Returns details specifying the context of the error.
	 */
	public String[] getDetails()
	{
		return details;
	}


	/**
	 * Every other code, including NO_ERROR, gives false.
	 */
	public boolean removeLaunch() {
		if(error == AttributeError.TARGET_CONFIG_FILE_NOT_SPECIFIED) {
			//launch can be created, but target config  must be selected
			return true;
		}
		if(error == AttributeError.DEBUGGER_SESSION_ALREADY_IN_PROGRESS) {
			//shared launch attributes (other than target config file) can be set, but
			//launch exel in moot as only one launch is allowed
			return true;
		}
		return false;
	}

}
