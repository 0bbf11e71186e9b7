/* Stand-in for CDT's DSF data model: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.datamodel;

import java.util.ArrayDeque;

/** Helpers for walking context graphs. */
public class DMContexts {

	public static final IDMContext[] EMPTY_CONTEXTS_ARRAY = new IDMContext[0];

	/** Returns ctx or its nearest ancestor (breadth-first over getParents()) of the given type, or null. */
	public static <V extends IDMContext> V getAncestorOfType(IDMContext ctx, Class<V> ancestorType) {
		ArrayDeque<IDMContext> queue = new ArrayDeque<IDMContext>();
		if (ctx != null) queue.add(ctx);
		while (!queue.isEmpty()) {
			IDMContext c = queue.poll();
			if (ancestorType.isInstance(c)) return ancestorType.cast(c);
			IDMContext[] parents = c.getParents();
			if (parents != null) {
				for (IDMContext p : parents) {
					if (p != null) queue.add(p);
				}
			}
		}
		return null;
	}
}
