/* Stand-in for CDT's DSF services framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.debug.core.DebugPlugin;
import org.osgi.framework.Filter;

/**
 * A DSF session: an id, the executor all its work runs on, and the listeners of its service
 * events. Sessions are found by id until they end.
 */
public class DsfSession {

	private static final Map<String, DsfSession> fSessions = new ConcurrentHashMap<String, DsfSession>();
	private static final AtomicInteger fNextId = new AtomicInteger();
	private static final List<SessionStartedListener> fStartedListeners = new CopyOnWriteArrayList<SessionStartedListener>();

	/** Told, in the starting thread, of each new session. */
	public interface SessionStartedListener {
		void sessionStarted(DsfSession session);
	}


	private final String fId;
	private final DsfExecutor fExecutor;
	private final Map<Object, Filter> fListeners = new LinkedHashMap<Object, Filter>();

	private DsfSession(DsfExecutor executor, String id) {
		fExecutor = executor;
		fId = id;
	}

	public static void addSessionStartedListener(SessionStartedListener listener) {
		fStartedListeners.add(listener);
	}

	/** Starts a new session with a fresh id on the given executor. */
	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession session = new DsfSession(executor, Integer.toString(fNextId.getAndIncrement()));
		fSessions.put(session.getId(), session);
		for (SessionStartedListener l : fStartedListeners) l.sessionStarted(session);
		return session;
	}

	/** Ends an active session; throws IllegalArgumentException if it is not active. */
	public static void endSession(DsfSession session) {
		if (fSessions.remove(session.getId()) == null) {
			throw new IllegalArgumentException("Session " + session.getId() + " is not active");
		}
	}

	/** The active session with this id, or null. */
	public static DsfSession getSession(String sessionId) {
		return sessionId == null ? null : fSessions.get(sessionId);
	}

	public String getId() {
		return fId;
	}

	/** The id the session was started with, naming who owns it. */
	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	/** Adds a listener; filter (may be null) is matched against the properties of each event. */
	public void addServiceEventListener(Object listener, Filter filter) {
		synchronized (fListeners) {
			fListeners.put(listener, filter);
		}
	}

	public void removeServiceEventListener(Object listener) {
		synchronized (fListeners) {
			fListeners.remove(listener);
		}
	}

	/**
	 * Delivers the event later on the session executor, in order with other work, to every
	 * {@link DsfServiceEventHandler} method of the listeners whose parameter type fits it.
	 */
	@SuppressWarnings("unchecked")
	public void dispatchEvent(Object event, Dictionary<?, ?> properties) {
		fExecutor.execute(() -> {
			List<Map.Entry<Object, Filter>> listeners;
			synchronized (fListeners) {
				listeners = new ArrayList<Map.Entry<Object, Filter>>(fListeners.entrySet());
			}
			for (Map.Entry<Object, Filter> l : listeners) {
				Filter filter = l.getValue();
				if (filter != null && (properties == null || !filter.match((Dictionary<String, ?>) properties))) continue;
				for (Method m : l.getKey().getClass().getMethods()) {
					if (m.isAnnotationPresent(DsfServiceEventHandler.class) && m.getParameterCount() == 1
							&& m.getParameterTypes()[0].isInstance(event)) {
						try {
							m.setAccessible(true);
							m.invoke(l.getKey(), event);
						} catch (InvocationTargetException e) {
							DebugPlugin.log(e.getCause());
						} catch (ReflectiveOperationException e) {
							DebugPlugin.log(e);
						}
					}
				}
			}
		});
	}
}
