package com.ti.ccstudio.debug.memoryserver.interfaces;

/**
 * Receives the results of a tiled memory read.
 */
public interface ITiledMemoryRequestClient {
	/** The tile was read: one array of value texts per row. */
	void tileRead(long requestId, String[][] rows);

	void tileRequestFailed(long requestId, String error);
}
