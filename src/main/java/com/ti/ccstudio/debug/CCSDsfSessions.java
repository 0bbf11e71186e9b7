package com.ti.ccstudio.debug;

/**
 * The plug-in's holder of per-session debug adapters, created at start. This plug-in itself
 * registers none.
 */
public class CCSDsfSessions {
	private static final CCSDsfSessions INSTANCE = new CCSDsfSessions();

	public static CCSDsfSessions instance() {
		return INSTANCE;
	}

	private CCSDsfSessions() {
	}
}
