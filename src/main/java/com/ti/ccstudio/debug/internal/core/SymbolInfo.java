package com.ti.ccstudio.debug.internal.core;

import java.util.Objects;

import com.ti.ccstudio.debug.dsf.extensions.model.ISymbolInfo;

/**
 * Where a breakpoint is: a symbol name and/or a source file and line, each possibly null.
 */
public class SymbolInfo implements ISymbolInfo {
	private final String name;
	private final String filePath;
	private final Integer lineNumber;

	public SymbolInfo(String name, String filePath, Integer lineNumber) {
		this.name = name;
		this.filePath = filePath;
		this.lineNumber = lineNumber;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public Integer getLineNumber() {
		return lineNumber;
	}

	/** True when other has the same source file and line; false for null. */
	public boolean srcEquals(ISymbolInfo other) {
		return other != null && Objects.equals(filePath, other.getFilePath())
				&& Objects.equals(lineNumber, other.getLineNumber());
	}
}
