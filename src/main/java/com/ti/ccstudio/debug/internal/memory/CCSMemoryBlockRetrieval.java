package com.ti.ccstudio.debug.internal.memory;

import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The memory block retrieval of a thread context: DSF's retrieval for this debug model.
 */
public class CCSMemoryBlockRetrieval extends DsfMemoryBlockRetrieval {

	public CCSMemoryBlockRetrieval(String modelId, ILaunchConfiguration config, DsfSession session)
			throws DebugException {
		super(modelId, config, session);
	}
}
