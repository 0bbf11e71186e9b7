package com.ti.ccstudio.debug.memoryserver.enums;

/**
 * Result of a memory server request; the name is the error text.
 */
public enum EnumMemoryRequestErrorCodes {
	OK,
	/** The request could not be made, e.g. the text of a write is not in the requested format. */
	MEMORY_ACCESS_REQUEST_CREATION_FAILED,
	/** The server was released. */
	MEMORY_SERVER_DISPOSED
}
