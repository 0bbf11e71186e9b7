package com.ti.ccstudio.debug.sourcelookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;

/**
 * A source container that searches by a lookup context rather than by a name alone.
 */
public interface IContextDependantSourceContainer extends ISourceContainer {

	/**
	 * @return the source elements found for the context, never null
	 */
	Object[] findSourceElementsFromContext(ISourceLookupContext context) throws CoreException;
}
