/* Stand-in for CDT's DSF data model: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

/** A data model context of a DSF session; contexts form a graph through their parents. */
public interface IDMContext extends IAdaptable {

	String getSessionId();

	IDMContext[] getParents();
}
