package com.ti.ccstudio.debug.memoryserver.enums;

/**
 * Type of the values a memory request reads or writes: its size in bytes (address units) and
 * whether it holds a floating-point number.
 */
public enum EnumDspValueType {
	DSP_8BIT("8-Bit", 1, false),
	DSP_16BIT("16-Bit", 2, false),
	DSP_32BIT("32-Bit", 4, false),
	DSP_64BIT("64-Bit", 8, false),
	/** The target's 32-bit float, text per format style (hex styles: the bits). */
	DSP_FLOAT("32-Bit Float", 4, true),
	/** 32-bit IEEE 754 float. */
	DSP_IEEE_FLOAT("32-Bit IEEE Float", 4, true),
	/** The target's 64-bit double, text per format style (hex styles: the bits). */
	DSP_DOUBLE("64-Bit Double", 8, true),
	/** 64-bit IEEE 754 double. */
	DSP_IEEE_DOUBLE("64-Bit IEEE Double", 8, true);

	private final String label;
	private final int size;
	private final boolean isFloat;

	EnumDspValueType(String label, int size, boolean isFloat) {
		this.label = label;
		this.size = size;
		this.isFloat = isFloat;
	}

	public String getLabel() {
		return label;
	}

	/** Size of one value in bytes. */
	public int getSize() {
		return size;
	}

	public boolean isFloat() {
		return isFloat;
	}
}
