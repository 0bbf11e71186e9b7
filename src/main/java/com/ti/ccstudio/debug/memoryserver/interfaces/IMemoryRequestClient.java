package com.ti.ccstudio.debug.memoryserver.interfaces;

/**
 * Receives the results of the memory reads and writes a view asked the memory server for.
 */
public interface IMemoryRequestClient {
	/** A read finished: one text per value, in the requested format. */
	void memoryRead(long requestId, long address, String[] values);

	/** A write of the address units from address up to nextAddress finished. */
	void memoryWritten(long address, long nextAddress);

	/** A request failed; requestId is 0 for a write. */
	void memoryRequestFailed(long requestId, long address, String error);
}
