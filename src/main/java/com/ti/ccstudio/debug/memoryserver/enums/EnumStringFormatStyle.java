package com.ti.ccstudio.debug.memoryserver.enums;

/**
 * How a value is shown as text and how the text of a write is read.
 */
public enum EnumStringFormatStyle {
	/** e.g. 0x00AB */
	C_STYLE_HEX("Hex - C Style"),
	/** e.g. 0AB00h */
	TI_STYLE_HEX("Hex - TI Style"),
	/** e.g. -123 */
	SIGNED_INTEGER("Signed Int"),
	/** e.g. 456 */
	UNSIGNED_INTEGER("Unsigned Int"),
	/** e.g. 'a' */
	CHARACTER("Character"),
	/** the bytes as characters in address order, e.g. AB.C */
	PACKED_CHAR("Packed Char"),
	/** e.g. 00110001b */
	TI_STYLE_BINARY("Binary - TI Style"),
	/** e.g. 12.345 */
	REAL("Real"),
	/** e.g. -6.789000e+15 */
	SCIENTIFIC("Scientific");

	private final String label;

	EnumStringFormatStyle(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
