/*
 * Groups disassembled instructions under one file and source line. The constructor takes the first
 * instruction, so a group is never empty, and appendInstruction adds more in the order they are
 * called.
 */
package com.ti.ccstudio.debug.service.data;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;

/**
 * The consecutive instructions of one source line.
 */
public class TIMixedInstruction implements IMixedInstruction {
	private final String fileName;
	private final int lineNumber;
	private final List<TIAsmInstruction> instructions = new ArrayList<TIAsmInstruction>();

	public TIMixedInstruction(String fileName, int lineNumber, TIAsmInstruction first) {
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		instructions.add(first);
	}

	public void appendInstruction(TIAsmInstruction instruction) {
		instructions.add(instruction);
	}

	public String getFileName() {
		return fileName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Builds a new array on each call, so later appends do not change arrays already returned.
	 */
	public IInstruction[] getInstructions() {
		return instructions.toArray(new TIAsmInstruction[0]);
	}
}
