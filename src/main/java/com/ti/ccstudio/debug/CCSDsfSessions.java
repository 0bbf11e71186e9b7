package com.ti.ccstudio.debug;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Stores the debug adapters of each DSF session, by type. The adapters of a session are dropped
 * once the session has ended.
 */
public class CCSDsfSessions {
	private static final CCSDsfSessions INSTANCE = new CCSDsfSessions();
	private final Map<String, Map<Class<?>, Object>> adapters = new HashMap<String, Map<Class<?>, Object>>();

	public static CCSDsfSessions instance() {
		return INSTANCE;
	}

	private CCSDsfSessions() {
	}

	/** Stores the session's adapter of that type; ignored if the session is not active. */
	public synchronized <T> void putAdapter(String sessionId, Class<T> type, T adapter) {
		prune();
		if (DsfSession.getSession(sessionId) != null)
			adapters.computeIfAbsent(sessionId, id -> new HashMap<Class<?>, Object>()).put(type, adapter);
	}

	/** The session's adapter of that type, or null. */
	public synchronized <T> T getAdapter(String sessionId, Class<T> type) {
		prune();
		Map<Class<?>, Object> map = adapters.get(sessionId);
		return map == null ? null : type.cast(map.get(type));
	}

	private void prune() {
		adapters.keySet().removeIf(id -> DsfSession.getSession(id) == null);
	}
}
