package com.ti.ccstudio.debug.example;

import java.util.function.BiFunction;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.IStatusHandler;

/**
 * The debug "prompter" status handler (plug-in org.eclipse.debug.ui, code 200), as the IDE's UI contributes it to
 * org.eclipse.debug.core.statusHandlers: it hands each prompt (status, source) to the function the host sets and
 * answers null while none is set.
 */
public class Prompter implements IStatusHandler {
	public static volatile BiFunction<IStatus, Object, Object> answer;

	@Override
	public Object handleStatus(IStatus status, Object source) {
		BiFunction<IStatus, Object, Object> f = answer;
		return f == null ? null : f.apply(status, source);
	}
}
