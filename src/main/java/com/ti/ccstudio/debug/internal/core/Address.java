package com.ti.ccstudio.debug.internal.core;

import java.math.BigInteger;
import java.util.Objects;

import com.ti.ccstudio.debug.dsf.extensions.model.IAddress;

/**
 * A target address: value, width in bits and memory page. Equal when all three are.
 */
public class Address implements IAddress {
	private final BigInteger value;
	private final int bitSize;
	private final int page;

	public Address(BigInteger value, int bitSize, int page) {
		this.value = value;
		this.bitSize = bitSize;
		this.page = page;
	}

	/** "0x" and lowercase hex digits, e.g. 0x1f00. */
	@Override
	public String toHexString() {
		return "0x" + value.toString(16);
	}

	@Override
	public int getPage() {
		return page;
	}

	@Override
	public int getBitSize() {
		return bitSize;
	}

	@Override
	public BigInteger getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IAddress && value.equals(((IAddress) obj).getValue())
				&& bitSize == ((IAddress) obj).getBitSize() && page == ((IAddress) obj).getPage();
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, bitSize, page);
	}

	@Override
	public String toString() {
		return toHexString();
	}
}
