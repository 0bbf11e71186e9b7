/*
 * Carries the thread and address at which the UI opens the disassembly view; both are fixed at
 * construction and returned unchanged to the part.
 */
package com.ti.ccstudio.debug.internal.modules;

import java.math.BigInteger;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/**
 * Opens the disassembly view at an address.
 */
public class DisassemblyViewInitData implements IPartInitData {
	private final ThreadDMContext thread;
	private final BigInteger address;

	public DisassemblyViewInitData(ThreadDMContext thread, BigInteger address) {
		this.thread = thread;
		this.address = address;
	}

	@Override
	public ThreadDMContext getThreadDMContext() {
		return thread;
	}

	public BigInteger getAddress() {
		return address;
	}
}
