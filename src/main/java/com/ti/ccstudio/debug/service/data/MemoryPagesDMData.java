package com.ti.ccstudio.debug.service.data;

import com.ti.debug.engine.IDspUser;

/**
 * A snapshot of the target's memory pages (names and hidden flags), read once through the user.
 * Pages outside the snapshot count as hidden and unnamed.
 */
public class MemoryPagesDMData {
	private final String[] names;
	private final boolean[] hidden;

	public MemoryPagesDMData(IDspUser user) {
		int n = user.getNumMemoryPages();
		names = new String[n];
		hidden = new boolean[n];
		for (short i = 0; i < n; i++) {
			names[i] = user.getMemoryPageName(i);
			hidden[i] = user.isMemoryPageHidden(i);
		}
	}

	public boolean isMemoryPageHidden(int page) {
		return page < 0 || page >= hidden.length || hidden[page];
	}

	public String getMemoryPageName(int page) {
		return page < 0 || page >= names.length ? "" : names[page];
	}

	/** The index of the named page; 0 for an unknown name. */
	public int getMemoryPageIndex(String name) {
		for (int i = 0; i < names.length; i++)
			if (name.equalsIgnoreCase(names[i]))
				return i;
		return 0;
	}

	/** The names of all pages, by index. */
	public String[] getMemoryPageNames() {
		return names.clone();
	}
}
