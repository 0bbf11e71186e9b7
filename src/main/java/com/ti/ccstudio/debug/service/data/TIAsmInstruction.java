package com.ti.ccstudio.debug.service.data;

import com.ti.debug.engine.IDisAsmSourceLine;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.debug.service.IInstruction;

/**
 * One disassembled instruction, read from an engine line. An invalid instruction marks an
 * address the disassembler could not decode.
 */
public class TIAsmInstruction implements IInstruction {
	private final BigInteger address;
	private final String functionName;
	private final long offset;
	private final String instruction;

	public TIAsmInstruction(IDisAsmSourceLine line) {
		this(line.getAddress(), line.getFunctionName(), line.getOffset(), line.getInstruction());
	}

	private TIAsmInstruction(BigInteger address, String functionName, long offset, String instruction) {
		this.address = address;
		this.functionName = functionName;
		this.offset = offset;
		this.instruction = instruction == null ? "" : instruction.trim();
	}

	/** A placeholder for an address that could not be disassembled. */
	public static TIAsmInstruction createInvalidInstruction(BigInteger addr) {
		return new TIAsmInstruction(addr, null, 0, "????");
	}

	/** [sic] the DSF spelling */
	public BigInteger getAdress() {
		return address;
	}

	/** [sic] the DSF spelling */
	public String getFuntionName() {
		return functionName;
	}

	public long getOffset() {
		return offset;
	}

	/** The whole instruction text. */
	public String getInstruction() {
		return instruction;
	}

	/** The mnemonic: the instruction text up to the first white space. */
	public String getOpcode() {
		return instruction.split("\\s+", 2)[0];
	}

	/** The operands: the instruction text after the mnemonic. */
	public String getArgs() {
		String[] parts = instruction.split("\\s+", 2);
		return parts.length < 2 ? "" : parts[1];
	}
}
