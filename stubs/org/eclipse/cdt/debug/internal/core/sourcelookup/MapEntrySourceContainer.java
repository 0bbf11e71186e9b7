/* Stand-in for CDT's source lookup containers: written from this plug-in's callers. */
package org.eclipse.cdt.debug.internal.core.sourcelookup;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

/**
 * Maps a path as the debug information names it (the backend path) to a local folder: a file
 * under the backend path is looked up at the same relative path under the local path.
 */
public class MapEntrySourceContainer extends AbstractSourceContainer {

	public static final String TYPE_ID = MapEntrySourceContainer.class.getName();

	private final String fBackendPath;
	private final IPath fLocalPath;

	public MapEntrySourceContainer(String backendPath, IPath localPath) {
		fBackendPath = backendPath;
		fLocalPath = localPath;
	}

	public String getBackendPathStr() {
		return fBackendPath;
	}

	public IPath getLocalPath() {
		return fLocalPath;
	}

	@Override
	public String getName() {
		return fBackendPath + " - " + fLocalPath.toOSString();
	}

	@Override
	public ISourceContainerType getType() {
		return getSourceContainerType(TYPE_ID);
	}

	/** Workspace files at the mapped location, else the local file, else nothing. */
	@Override
	public Object[] findSourceElements(String name) throws CoreException {
		IPath backend = new Path(fBackendPath.replace('\\', '/'));
		IPath path = new Path(name.replace('\\', '/'));
		if (!backend.isPrefixOf(path)) return EMPTY;
		File file = fLocalPath.append(path.removeFirstSegments(backend.segmentCount()).setDevice(null)).toFile();
		if (!file.isFile()) return EMPTY;
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
		return files.length > 0 ? files : new Object[] { new LocalFileStorage(file) };
	}
}
