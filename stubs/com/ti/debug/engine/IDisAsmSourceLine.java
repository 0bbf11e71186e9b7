/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import java.math.BigInteger;

/** One decoded opcode unit. */
public interface IDisAsmSourceLine {
	BigInteger getAddress();

	/** The opcode in hex. */
	String getOpcode();

	/** The instruction text, e.g. ".word 0x4031". */
	String getInstruction();

	/** The function holding the address, or null. */
	String getFunctionName();

	/** The offset from the start of that function. */
	long getOffset();

	/** Index into IDisAsmResult.getSourceFileName, or -1. */
	int getSourceFileIndex();

	int getSourceFileLineNumber();
}
