package com.ti.ccstudio.debug.memoryserver.configoptions;

import com.ti.ccstudio.debug.memoryserver.enums.EnumDspValueType;
import com.ti.ccstudio.debug.memoryserver.enums.EnumStringFormatStyle;

/**
 * What a memory server tells its clients: the value type and format to start with, and the byte
 * order of multi-byte values.
 */
public class ClientConfigOptions {
	private final EnumDspValueType defaultValueType;
	private final EnumStringFormatStyle defaultFormat;
	private final boolean littleEndian;

	public ClientConfigOptions(EnumDspValueType defaultValueType, EnumStringFormatStyle defaultFormat,
			boolean littleEndian) {
		this.defaultValueType = defaultValueType;
		this.defaultFormat = defaultFormat;
		this.littleEndian = littleEndian;
	}

	public EnumDspValueType getDefaultValueType() {
		return defaultValueType;
	}

	public EnumStringFormatStyle getDefaultFormat() {
		return defaultFormat;
	}

	public boolean isLittleEndian() {
		return littleEndian;
	}
}
