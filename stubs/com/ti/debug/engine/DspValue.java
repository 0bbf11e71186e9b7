/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import java.math.BigInteger;

/** A value of one of the simulated target's types, kept as its raw bits. */
final class DspValue implements IDspValue {
	final Type type;
	private long bits;

	DspValue(Type type, long value) {
		this.type = type;
		assignLong(value);
	}

	private long signed() {
		return type.bits == 64 ? bits : bits << (64 - type.bits) >> (64 - type.bits);
	}

	private double real() {
		if (type == Type.INT || type == Type.UINT)
			return Float.intBitsToFloat((int) bits);
		if (type == Type.LONGLONG || type == Type.ULONGLONG)
			return Double.longBitsToDouble(bits);
		return toLong();
	}

	@Override
	public long toLong() {
		return type.signed ? signed() : bits;
	}

	@Override
	public BigInteger toAddress() {
		return new BigInteger(Long.toUnsignedString(bits));
	}

	@Override
	public void assignLong(long value) {
		bits = type.bits == 64 ? value : value & ((1L << type.bits) - 1);
	}

	@Override
	public Type bestMatchedUDataTypeType(int bitCount, short flags) {
		for (Type t : Type.values())
			if (!t.signed && t != Type.POINTER && t.bits >= bitCount)
				return t;
		return Type.ULONGLONG;
	}

	@Override
	public void dispose() {
		// nothing is held outside this object
	}

	@Override
	public String toStringCStyleHex() {
		return "0x" + Long.toHexString(bits).toUpperCase();
	}

	@Override
	public String toStringTIStyleHex() {
		String hex = Long.toHexString(bits).toUpperCase();
		return (Character.isLetter(hex.charAt(0)) ? "0" : "") + hex + "h";
	}

	@Override
	public String toStringSignedInt() {
		return Long.toString(signed());
	}

	@Override
	public String toStringUnsignedInt() {
		return Long.toUnsignedString(bits);
	}

	@Override
	public String toStringChar() {
		StringBuilder s = new StringBuilder("'");
		for (int shift = type.bits - 8; shift >= 0; shift -= 8) {
			char c = (char) (bits >>> shift & 0xFF);
			s.append(c >= 32 && c < 127 ? c : '.');
		}
		return s.append('\'').toString();
	}

	@Override
	public String toStringTIStyleBinary() {
		String bin = Long.toBinaryString(bits);
		return "0".repeat(Math.max(0, type.bits - bin.length())) + bin + "b";
	}

	@Override
	public String toStringReal() {
		return Double.toString(real());
	}

	@Override
	public String toStringScientific() {
		return String.format("%e", real());
	}

	@Override
	public String toString() {
		return type == Type.POINTER ? toStringCStyleHex() : type.signed ? toStringSignedInt() : toStringUnsignedInt();
	}
}
