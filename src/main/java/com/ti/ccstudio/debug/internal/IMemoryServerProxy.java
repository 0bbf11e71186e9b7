package com.ti.ccstudio.debug.internal;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/**
 * Represents methods from a MemoryServer that can be used by the container
 * 
 * 
 */
public interface IMemoryServerProxy {
	
	/**
	 * Passes the given thread context on to the memory server.
	 */
	public void updateContext(ThreadDMContext thread);

}
