/* Stand-in for CDT's DSF services framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.service;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Base of a DSF service of one session. {@link #register} publishes it in the OSGi service
 * registry with the session id as property, so that {@link DsfServicesTracker} finds it.
 */
public abstract class AbstractDsfService {

	/** Service property holding the id of the service's session. */
	public static final String PROP_SESSION_ID = "org.eclipse.cdt.dsf.service.sessionId";

	private final DsfSession fSession;
	private DsfServicesTracker fTracker;
	private ServiceRegistration<?> fRegistration;

	public AbstractDsfService(DsfSession session) {
		fSession = session;
	}

	protected abstract BundleContext getBundleContext();

	/** Sets up the services tracker, then completes rm. */
	public void initialize(RequestMonitor rm) {
		fTracker = new DsfServicesTracker(getBundleContext(), fSession.getId());
		rm.done();
	}

	/** Disposes the services tracker, then completes rm. */
	public void shutdown(RequestMonitor rm) {
		if (fTracker != null) fTracker.dispose();
		rm.done();
	}

	/** Registers this service under the given class names, for this session. */
	protected void register(String[] classes, Dictionary<String, ?> properties) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			props.put(key, properties.get(key));
		}
		props.put(PROP_SESSION_ID, fSession.getId());
		fRegistration = getBundleContext().registerService(classes, this, props);
	}

	protected void unregister() {
		if (fRegistration != null) {
			fRegistration.unregister();
			fRegistration = null;
		}
	}

	public DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	public DsfSession getSession() {
		return fSession;
	}

	protected DsfServicesTracker getServicesTracker() {
		return fTracker;
	}

	/** Services are context-like in this code base; by default they have no parent contexts. */
	public IDMContext[] getParents() {
		return DMContexts.EMPTY_CONTEXTS_ARRAY;
	}
}
