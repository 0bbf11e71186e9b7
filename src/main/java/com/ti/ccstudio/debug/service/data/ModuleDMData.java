package com.ti.ccstudio.debug.service.data;

/**
 * Data of a module: the symbol file it was loaded from.
 */
public class ModuleDMData {
	private final String file;

	public ModuleDMData(String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}
}
