package com.ti.ccstudio.debug.internal;

import java.util.EnumMap;

/**
 * Counts the outstanding debug engine requests of each type, so a caller that issued several of
 * them knows when all have completed. Callbacks decrement from engine threads; a decrement
 * without a matching increment is absorbed.
 */
public class SyncRequestTracker {
	public enum RTYPE {
		loadProgram, removeSymbols, removeAllSymbols
	}

	private static final SyncRequestTracker tracker = new SyncRequestTracker();
	private final EnumMap<RTYPE, Integer> counts = new EnumMap<RTYPE, Integer>(RTYPE.class);

	public static SyncRequestTracker getTracker() {
		return tracker;
	}

	public synchronized void inc(RTYPE type) {
		counts.put(type, getCount(type) + 1);
	}

	public synchronized void dec(RTYPE type) {
		int n = getCount(type);
		if (n > 0)
			counts.put(type, n - 1);
	}

	public synchronized int getCount(RTYPE type) {
		Integer n = counts.get(type);
		return n == null ? 0 : n;
	}
}
