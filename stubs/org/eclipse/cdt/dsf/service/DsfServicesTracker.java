/* Stand-in for CDT's DSF services framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.service;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/** Finds the services of one session in the OSGi service registry, and releases them on dispose. */
public class DsfServicesTracker {

	private final BundleContext fContext;
	private final String fSessionId;
	private final List<ServiceReference<?>> fUsed = new ArrayList<ServiceReference<?>>();

	public DsfServicesTracker(BundleContext context, String sessionId) {
		fContext = context;
		fSessionId = sessionId;
	}

	/** The service registered under the class's name for this session, or null. */
	public synchronized <V> V getService(Class<V> serviceClass) {
		if (fContext == null) return null;
		try {
			ServiceReference<?>[] refs = fContext.getServiceReferences(serviceClass.getName(),
					"(" + AbstractDsfService.PROP_SESSION_ID + "=" + fSessionId + ")");
			if (refs == null) return null;
			Object service = fContext.getService(refs[0]);
			if (service == null) return null;
			fUsed.add(refs[0]);
			return serviceClass.cast(service);
		} catch (InvalidSyntaxException e) {
			return null;
		}
	}

	public synchronized void dispose() {
		for (ServiceReference<?> ref : fUsed) {
			fContext.ungetService(ref);
		}
		fUsed.clear();
	}
}
