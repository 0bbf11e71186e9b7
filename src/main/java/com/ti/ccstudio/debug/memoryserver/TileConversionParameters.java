package com.ti.ccstudio.debug.memoryserver;

/**
 * A tile of memory: rows of columns values each, from address, with rowStride values from the
 * start of one row to the start of the next.
 */
public class TileConversionParameters {
	private final long address;
	private final int columns;
	private final int rows;
	private final int rowStride;

	public TileConversionParameters(long address, int columns, int rows, int rowStride) {
		this.address = address;
		this.columns = columns;
		this.rows = rows;
		this.rowStride = rowStride;
	}

	public long getAddress() {
		return address;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public int getRowStride() {
		return rowStride;
	}
}
