/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import java.math.BigInteger;

public interface IDspValue {
	enum Type {
		CHAR(8, true), UCHAR(8, false), SHORT(16, true), USHORT(16, false), INT(32, true), UINT(32, false),
		LONGLONG(64, true), ULONGLONG(64, false), POINTER(64, false);

		public final int bits;
		public final boolean signed;

		Type(int bits, boolean signed) {
			this.bits = bits;
			this.signed = signed;
		}
	}

	long toLong();

	BigInteger toAddress();

	void assignLong(long value);

	/** The smallest unsigned type of at least bits bits. */
	Type bestMatchedUDataTypeType(int bits, short flags);

	void dispose();

	String toStringCStyleHex();

	String toStringTIStyleHex();

	String toStringSignedInt();

	String toStringUnsignedInt();

	String toStringChar();

	String toStringTIStyleBinary();

	String toStringReal();

	String toStringScientific();
}
