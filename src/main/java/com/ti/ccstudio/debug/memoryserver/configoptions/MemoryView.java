package com.ti.ccstudio.debug.memoryserver.configoptions;

import com.ti.ccstudio.debug.memoryserver.enums.EnumDspValueType;
import com.ti.ccstudio.debug.memoryserver.enums.EnumStringFormatStyle;

/**
 * A way a memory server can show memory: a value type in a format, e.g. "32-Bit Hex - C Style".
 */
public class MemoryView {
	private final EnumDspValueType valueType;
	private final EnumStringFormatStyle format;

	public MemoryView(EnumDspValueType valueType, EnumStringFormatStyle format) {
		this.valueType = valueType;
		this.format = format;
	}

	public String getName() {
		return valueType.getLabel() + " " + format.getLabel();
	}

	public EnumDspValueType getDSPValueType() {
		return valueType;
	}

	public EnumStringFormatStyle getDSPStringFormat() {
		return format;
	}

	@Override
	public String toString() {
		return getName();
	}
}
