/* Stand-in for CDT's debug core model: written from this plug-in's callers. */
package org.eclipse.cdt.debug.core.model.provisional;

/** A debug context that recurs across sessions under the same id. */
public interface IRecurringDebugContext {

	/** An id that stays the same from one debug session to the next. */
	String getContextID();
}
