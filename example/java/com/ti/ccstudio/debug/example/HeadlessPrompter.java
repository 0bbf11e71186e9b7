package com.ti.ccstudio.debug.example;

import java.util.function.BiFunction;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.IStatusHandler;

/**
 * The host's prompter (status handler of plug-in org.eclipse.debug.ui, code 200), as the IDE's UI
 * contributes one to org.eclipse.debug.core.statusHandlers: it shows no dialog and gives the answer
 * the host sets (none by default).
 */
public class HeadlessPrompter implements IStatusHandler {
	/** Answers a prompt from its status and input; null is no answer. */
	public static BiFunction<IStatus, Object, Object> answer = (status, input) -> null;

	@Override
	public Object handleStatus(IStatus status, Object source) {
		return answer.apply(status, source);
	}
}
