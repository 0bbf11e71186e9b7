package com.ti.ccstudio.debug.service.contexts;

import java.util.Arrays;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.Platform;

/**
 * Named DM context. The session id is kept as a string, so it stays readable after the session
 * ended. Two contexts are equal when class, session, id and parents are equal.
 */
public abstract class AbstractCCSDMContext implements IDMContext {
	private final String sessionId;
	private final String id;
	private final IDMContext[] parents;

	public AbstractCCSDMContext(String sessionId, String id, IDMContext[] parents) {
		this.sessionId = sessionId;
		this.id = id;
		this.parents = parents;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public IDMContext[] getParents() {
		return parents;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		AbstractCCSDMContext o = (AbstractCCSDMContext) obj;
		return sessionId.equals(o.sessionId) && id.equals(o.id) && Arrays.equals(parents, o.parents);
	}

	@Override
	public int hashCode() {
		return sessionId.hashCode() * 31 + id.hashCode() + Arrays.hashCode(parents);
	}

	@Override
	public String toString() {
		return sessionId + ":" + id;
	}
}
