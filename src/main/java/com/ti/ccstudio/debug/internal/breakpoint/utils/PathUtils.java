package com.ti.ccstudio.debug.internal.breakpoint.utils;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.sourcelookup.CCSDsfSourceLookupDirector;
import com.ti.ccstudio.debug.sourcelookup.CCSSourceLookupDirector;
import com.ti.ccstudio.debug.sourcelookup.ISourceLookupContext;

import java.math.BigInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Maps between source file paths, workspace resources and target addresses.
 */
public final class PathUtils {
	private PathUtils() {
	}

	/**
	 * The workspace file for a file-system or workspace path, or the workspace root when there is
	 * none (never null).
	 */
	public static IResource getResource(String filePath) throws CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (filePath == null || filePath.trim().length() == 0)
			return root;
		IPath path = new Path(filePath);
		IFile[] files = path.isAbsolute() ? CCSSourceLookupDirector.findAccesibleFilesForLocation(path) : new IFile[0];
		if (files.length > 0)
			return files[0];
		IResource member = root.findMember(path);
		return member instanceof IFile ? member : root;
	}

	/** The file-system path of the resource, or its workspace path when it has no location. */
	public static String getWorkspacePath(IResource resource) throws CoreException {
		IPath location = resource.getLocation();
		return location != null ? location.toOSString() : resource.getFullPath().toString();
	}

	/**
	 * The source file that holds the address on the thread, found through its symbols and the
	 * launch's source lookup; null when unknown (also for the "no address" value Long.MAX_VALUE).
	 */
	public static IPath getSrcFromAddress(ThreadDMContext thread, BigInteger address) throws CoreException {
		if (thread == null || address == null || address.equals(BigInteger.valueOf(Long.MAX_VALUE)))
			return null;
		ISourceLookupContext context = thread.getModulesDMContext().createSourceLookupContextByAddress(address);
		CCSDsfSourceLookupDirector director = thread.getSourceLookupDMContext().getDirector();
		if (context == null || director == null)
			return null;
		Object found = director.getSourceElement(context);
		if (found instanceof IResource)
			return ((IResource) found).getLocation();
		return found instanceof IStorage ? ((IStorage) found).getFullPath() : null;
	}
}
