package com.ti.ccstudio.debug.dsf.extensions.model;

import java.math.BigInteger;

/**
 * A target address: value, width in bits and memory page. Equal when all three are equal.
 */
public interface IAddress {
	/** "0x" followed by lowercase hex digits. */
	String toHexString();

	int getPage();

	int getBitSize();

	BigInteger getValue();
}
