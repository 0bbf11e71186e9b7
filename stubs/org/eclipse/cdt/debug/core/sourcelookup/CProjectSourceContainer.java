/* Stand-in for CDT's source lookup containers: written from this plug-in's callers. */
package org.eclipse.cdt.debug.core.sourcelookup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.CompositeSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;

/** Searches a C/C++ project (with its subfolders) and optionally the projects it references. */
public class CProjectSourceContainer extends CompositeSourceContainer {

	/**
	 * In this stub the type id is the class name, unlike CDT, where it is the debug core plug-in's
	 * project container type id, so the type returned by getType depends on what is registered
	 * under this name.
	 */
	public static final String TYPE_ID = CProjectSourceContainer.class.getName();

	private final IProject fProject;
	private final boolean fSearchReferencedProjects;

	public CProjectSourceContainer(IProject project, boolean searchReferencedProjects) {
		fProject = project;
		fSearchReferencedProjects = searchReferencedProjects;
	}

	public IProject getProject() {
		return fProject;
	}

	@Override
	public String getName() {
		return fProject.getName();
	}

	@Override
	public ISourceContainerType getType() {
		return getSourceContainerType(TYPE_ID);
	}

	@Override
	protected ISourceContainer[] createSourceContainers() throws CoreException {
		List<ISourceContainer> containers = new ArrayList<ISourceContainer>();
		if (fProject.isOpen()) {
			containers.add(new FolderSourceContainer(fProject, true));
			if (fSearchReferencedProjects) {
				for (IProject p : fProject.getReferencedProjects()) {
					containers.add(new CProjectSourceContainer(p, false));
				}
			}
		}
		return containers.toArray(new ISourceContainer[0]);
	}
}
