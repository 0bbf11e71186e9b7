/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.types.IObjectEventListener;

public interface IDisAsmManager {
	boolean isAddressAtPC(ITargetLocation location);

	long getMinOpcodeSize();

	boolean doesTargetSupportPatchAsm();

	/** Accepts ".word <number>" or a number: one opcode unit. */
	void patchAsm(ITargetLocation location, String instruction, IObjectEventListener<IDisAsmPatchResult> done);

	void alignAddress(ITargetLocation location, IObjectEventListener<IDisAsmAlignResult> done);

	/** Decodes count address units from start, one line per opcode unit. */
	void disassemble(ITargetLocation start, short count, boolean withSource, IObjectEventListener<IDisAsmResult> done);
}
