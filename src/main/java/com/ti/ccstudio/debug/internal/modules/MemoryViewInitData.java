package com.ti.ccstudio.debug.internal.modules;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/**
 * Opens the memory view at an address (as text, e.g. "0x1F00") of a memory page.
 */
public class MemoryViewInitData implements IPartInitData {
	private final ThreadDMContext thread;
	private final String address;
	private final int page;

	public MemoryViewInitData(ThreadDMContext thread, String address, int page) {
		this.thread = thread;
		this.address = address;
		this.page = page;
	}

	@Override
	public ThreadDMContext getThreadDMContext() {
		return thread;
	}

	public String getAddress() {
		return address;
	}

	public int getPage() {
		return page;
	}
}
