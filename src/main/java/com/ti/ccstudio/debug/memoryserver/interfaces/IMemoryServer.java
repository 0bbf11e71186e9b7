package com.ti.ccstudio.debug.memoryserver.interfaces;

import java.util.Collection;

import com.ti.ccstudio.debug.memoryserver.MemoryRequestParameters;
import com.ti.ccstudio.debug.memoryserver.TileConversionParameters;
import com.ti.ccstudio.debug.memoryserver.configoptions.ClientConfigOptions;
import com.ti.ccstudio.debug.memoryserver.configoptions.MemoryView;
import com.ti.ccstudio.debug.memoryserver.enums.EnumMemoryRequestErrorCodes;
import com.ti.ccstudio.debug.service.contexts.MemoryDMContext;

/**
 * Reads and writes the memory of one target task as text. Requests return at once; the results go
 * to the client. The out-parameters are one-element arrays filled by the server. The reserved
 * argument is not used (callers pass null).
 */
public interface IMemoryServer {
	/** The value type and format combinations the server can show. */
	Collection<MemoryView> getSupportedViews();

	ClientConfigOptions getClientConfigOptions();

	/** Reads count values from address; the request id goes to requestIdOut. */
	EnumMemoryRequestErrorCodes requestTargetMemoryRead(MemoryDMContext ctx, long address, int count,
			MemoryRequestParameters params, IMemoryRequestClient client, Object reserved,
			long[] requestIdOut, String[] errorInfoOut);

	/** Reads the rows of the tile that tileParams describes. */
	EnumMemoryRequestErrorCodes requestTiledTargetMemoryRead(MemoryDMContext ctx, MemoryRequestParameters params,
			TileConversionParameters tileParams, ITiledMemoryRequestClient client, Object reserved,
			long[] requestIdOut, String[] errorInfoOut);

	/**
	 * Writes one value given as text in the format of params; the address after it goes to
	 * nextAddrOut. Text that is not in that format gives MEMORY_ACCESS_REQUEST_CREATION_FAILED.
	 */
	EnumMemoryRequestErrorCodes requestTargetMemoryWrite_String(MemoryDMContext ctx, long address, String data,
			MemoryRequestParameters params, IMemoryRequestClient client, Object reserved,
			long[] nextAddrOut, String[] errorInfoOut);
}
