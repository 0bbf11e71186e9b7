/* Stand-in for CDT's DSF debug service interfaces: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.debug.service;

/** One disassembled instruction. */
public interface IInstruction {
	/** [sic] */
	java.math.BigInteger getAdress();

	/** [sic] */
	String getFuntionName();

	long getOffset();

	String getInstruction();

	String getOpcode();

	String getArgs();
}
