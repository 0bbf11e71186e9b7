package com.ti.ccstudio.debug.internal.modules;

import java.math.BigInteger;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/**
 * Opens the source editor at a source file of a module, or at the source of an address.
 */
public class CSourceEditorInitData implements IPartInitData {
	private final ThreadDMContext thread;
	private final String dirName;
	private final String fileName;
	private final String modulePath;
	private final BigInteger address;

	public CSourceEditorInitData(ThreadDMContext thread, String dirName, String fileName, String modulePath) {
		this.thread = thread;
		this.dirName = dirName;
		this.fileName = fileName;
		this.modulePath = modulePath;
		this.address = null;
	}

	public CSourceEditorInitData(ThreadDMContext thread, BigInteger address) {
		this.thread = thread;
		this.dirName = null;
		this.fileName = null;
		this.modulePath = null;
		this.address = address;
	}

	@Override
	public ThreadDMContext getThreadDMContext() {
		return thread;
	}

	/** The compilation directory, or null when opened at an address. */
	public String getDirName() {
		return dirName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getModulePath() {
		return modulePath;
	}

	/** The address, or null when opened at a file. */
	public BigInteger getAddress() {
		return address;
	}
}
