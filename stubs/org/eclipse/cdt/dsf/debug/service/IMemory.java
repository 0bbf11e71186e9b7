/* Stand-in for CDT's DSF debug service interfaces: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface IMemory {

	interface IMemoryDMContext extends IDMContext {
	}
}
