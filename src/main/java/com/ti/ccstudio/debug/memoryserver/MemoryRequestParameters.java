package com.ti.ccstudio.debug.memoryserver;

import com.ti.ccstudio.debug.memoryserver.enums.EnumDspValueType;
import com.ti.ccstudio.debug.memoryserver.enums.EnumStringFormatStyle;

/**
 * What a memory request reads or writes: the value type, the text format and the memory page.
 */
public class MemoryRequestParameters {
	private EnumDspValueType valueType;
	private final EnumStringFormatStyle format;
	private final int page;

	public MemoryRequestParameters(EnumDspValueType valueType, EnumStringFormatStyle format, int page) {
		this.valueType = valueType;
		this.format = format;
		this.page = page;
	}

	public EnumDspValueType getDSPValueType() {
		return valueType;
	}

	public void setDSPValueType(EnumDspValueType valueType) {
		this.valueType = valueType;
	}

	public EnumStringFormatStyle getDSPStringFormat() {
		return format;
	}

	public int getPage() {
		return page;
	}
}
