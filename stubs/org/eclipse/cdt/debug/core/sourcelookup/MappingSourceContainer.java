/* Stand-in for CDT's source lookup containers: written from this plug-in's callers. */
package org.eclipse.cdt.debug.core.sourcelookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.internal.core.sourcelookup.MapEntrySourceContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;

/** A named path mapping: its children are map entries, searched in order. */
public class MappingSourceContainer extends AbstractSourceContainer {

	/**
	 * In this stub the type id is the class name, unlike CDT, where it is the debug core plug-in's
	 * mapping container type id, so the type returned by getType depends on what is registered
	 * under this name.
	 */
	public static final String TYPE_ID = MappingSourceContainer.class.getName();

	private final String fName;
	private final List<MapEntrySourceContainer> fEntries = new ArrayList<MapEntrySourceContainer>();

	public MappingSourceContainer(String name) {
		fName = name;
	}

	public void addMapEntry(MapEntrySourceContainer entry) {
		fEntries.add(entry);
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public ISourceContainerType getType() {
		return getSourceContainerType(TYPE_ID);
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public ISourceContainer[] getSourceContainers() throws CoreException {
		return fEntries.toArray(new ISourceContainer[0]);
	}

	@Override
	public Object[] findSourceElements(String name) throws CoreException {
		List<Object> found = new ArrayList<Object>();
		for (ISourceContainer c : getSourceContainers()) {
			Object[] elements = c.findSourceElements(name);
			if (elements.length > 0) {
				if (!isFindDuplicates()) return elements;
				found.addAll(Arrays.asList(elements));
			}
		}
		return found.toArray();
	}
}
