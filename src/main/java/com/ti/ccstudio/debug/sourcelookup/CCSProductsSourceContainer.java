package com.ti.ccstudio.debug.sourcelookup;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;

import java.io.File;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;

/**
 * The source container the corresponds to product look up. The look up works
 * by looking into the project and determining if any of the source look up path
 * contains the last few segments of the source file.
 * 
 */
public class CCSProductsSourceContainer extends AbstractSourceContainer
		implements Cloneable, IContextDependantSourceContainer {

	/**
	 * Unique identifier for the container
	 */
	public static final String TYPE_ID = "com.ti.ccstudio.debug.containerType.products.source";

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.sourcelookup.ISourceContainer#getType()
	 */
	public ISourceContainerType getType() {
		return getSourceContainerType(TYPE_ID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.core.sourcelookup.ISourceContainer#init(org.eclipse.
	 * debug .core.sourcelookup.ISourceLookupDirector)
	 */
	public void init(ISourceLookupDirector director) {
		super.init(director);
	}

	/**
	 * Check to see if the source file that is provided in the combined path
	 * belongs to the project files.
	 * 
	 * @param combinedPath
	 * @param program
	 * @return
	 */
	public String checkProducts(String combinedPath, String program) {
		// A missing or empty program or source path cannot be matched, so null is returned.
		if (program == null || program.length() == 0)
			return null;
		if (combinedPath == null || combinedPath.length() == 0){
			return null;
		}
		
		int i = 0;
		//the program name (relative of the build artifacts)
		IPath programPath = new Path(program);
		
		//holder of project; default value can be null
		IProject project = ProjectCoreUtils.findBuildArtifactOwner(programPath);
		// Only a program owned by a workspace project can be resolved.
		if(project == null){
			return null;
		}
		//the path that CDT will look up to locate the source files
		Set<IPath> projectSourceLookupPath = ProjectCoreUtils.getSourceLookupPath(project);
		if(projectSourceLookupPath == null){
			return null;
		}		
		IPath compiledSourceFile = new Path( combinedPath);
		
		
		// The segment count excludes any device, so it is the number of path names in the source
		// file.
		int fileSegments = compiledSourceFile.segmentCount();
		for(IPath current : projectSourceLookupPath){
			// i is the number of leading segments dropped, starting with the most, so the shortest
			// tail is tried first. For "a/b/c.c" each folder is tested with "c.c", then "b/c.c".
			// The full path (i = 0) is never tried, and a one-segment path tests nothing.
			i = fileSegments-1;
			while(i > 0){
				
				IPath fullPath = current.append(
						(compiledSourceFile.removeFirstSegments(i)));
				File file = fullPath.toFile();
				// exists() also accepts a directory; the first hit in the set's iteration order
				// wins.
				if(file.exists()){
					return fullPath.toOSString();
				}
				
				i--;
			}
			
		}
		
		
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @seeorg.eclipse.debug.core.sourcelookup.ISourceContainer#
	 * findSourceElementsFromContext(org.eclipse.debug.core.sourcelookup.
	 * ISourceLookupContext)
	 */
	public Object[] findSourceElementsFromContext(ISourceLookupContext context)
			throws CoreException {

		// initialize the result
		Object[] result = new Object[0];

		// only symbol lookup contexts are supported
		if (!(context instanceof ISymbolLookupContext)) {
			return result;
		}

		ISymbolLookupContext cntx = (ISymbolLookupContext) context;


		String combinedPath = cntx.getCombinedFileName();
		// The module name serves as the program whose owning project supplies the lookup folders.
		String fullPath = this.checkProducts(combinedPath, cntx.getModuleName());
		if(fullPath == null){
			return result;
		}
		
		Path path = new Path(fullPath);
		
		return CCSSourceLookupDirector.convertToObject(path);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.core.sourcelookup.ISourceContainer#findSourceElements
	 * (java.lang.String)
	 */
	public Object[] findSourceElements(String name) throws CoreException {

		// This should never be called because we should always have a source
		// lookup context.
		return new Object[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.sourcelookup.ISourceContainer#getName()
	 */
	public String getName() {

		return "Product Library Source";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public CCSProductsSourceContainer clone() {
		// The container holds no state, so a new instance is a complete copy.
		return new CCSProductsSourceContainer();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.core.sourcelookup.ISourceContainer#getSourceContainers
	 * ()
	 */
	public ISourceContainer[] getSourceContainers() throws CoreException {
		return new ISourceContainer[0];
	}
}
