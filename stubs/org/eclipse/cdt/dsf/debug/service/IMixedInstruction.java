/* Stand-in for CDT's DSF debug service interfaces: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.debug.service;

/** A source line with its disassembled instructions. */
public interface IMixedInstruction {
	String getFileName();

	int getLineNumber();

	IInstruction[] getInstructions();
}
