package com.ti.ccstudio.debug.launch;

import org.eclipse.core.resources.IProject;

/**
 * The project has neither an active nor a default target configuration.
 */
public class NoActiveOrDefaultConfigFileException extends LaunchValidationException {
	private static final long serialVersionUID = 1L;

	public NoActiveOrDefaultConfigFileException(IProject project) {
		super(AttributeError.PROJECT_DOES_NOT_HAVE_CONFGI_FILE, project == null ? "" : project.getName());
	}
}
