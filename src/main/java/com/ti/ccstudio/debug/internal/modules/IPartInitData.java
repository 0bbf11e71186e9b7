package com.ti.ccstudio.debug.internal.modules;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/**
 * Tells the UI which part to open for a module element, and where.
 */
public interface IPartInitData {
	/** The thread the part shows. */
	ThreadDMContext getThreadDMContext();
}
