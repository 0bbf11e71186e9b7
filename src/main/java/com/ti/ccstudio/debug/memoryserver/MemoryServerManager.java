package com.ti.ccstudio.debug.memoryserver;

import com.ti.ccstudio.debug.memoryserver.interfaces.IMemoryServer;
import com.ti.debug.engine.IDspTask;

/**
 * Hands out the memory servers of engine tasks. Each call gives a fresh server for the task, so a
 * server acquired again (e.g. when the target connects) replaces the old one, which its holder
 * releases.
 */
public class MemoryServerManager {
	private static final MemoryServerManager INSTANCE = new MemoryServerManager();

	public static MemoryServerManager getInstance() {
		return INSTANCE;
	}

	public IMemoryServer getMemoryServer(IDspTask task) {
		return new MemoryServer(task);
	}

	/** Disposes the server: it takes no more requests and drops the results still to come. */
	public void releaseMemoryServer(IMemoryServer server) {
		((MemoryServer) server).dispose();
	}
}
