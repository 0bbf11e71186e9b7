package com.ti.ccstudio.debug.dsf.extensions.service;

import org.eclipse.cdt.core.IAddress;

/**
 * Modules with global symbol lookup.
 */
public interface IModules2 {
	/** A global symbol: name, address, size and memory page. */
	interface ISymbolData {
		String getName();

		IAddress getAddress();

		int getSizeInBytes();

		int getMemoryPage();
	}
}
