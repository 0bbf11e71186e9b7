package com.ti.ccstudio.debug.sourcelookup;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;

/**
 * Abstract container that maps a module to a library source folder chosen by the subclass, then
 * looks in that folder for the file by its name alone.
 */
public abstract class CCSBaseLibraryContainer extends AbstractSourceContainer implements
		Cloneable,IContextDependantSourceContainer {

	/**
	 * Package-private so subclasses can append it to their names; decoreate keeps it non-null.
	 */
	String fDecoration = "";
	
	public CCSBaseLibraryContainer(){
		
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


	/*
	 * (non-Javadoc)
	 * 
	 * @seeorg.eclipse.debug.core.sourcelookup.ISourceContainer#
	 * findSourceElementsFromContext(org.eclipse.debug.core.sourcelookup.
	 * ISourceLookupContext)
	 */
	public Object[] findSourceElementsFromContext(ISourceLookupContext context)
			throws CoreException {
		
		//initialize the result
		Object[] result = new Object[0];
		
		//only symbol lookup contexts are supported
		if(!(context instanceof ISymbolLookupContext)){
			return result;
		}
		
		ISymbolLookupContext cntx = (ISymbolLookupContext)context;
		
		//retrieve the module path
		String module = cntx.getModuleName();
		String combinedPath = cntx.getCombinedFileName();
		
		//get the library source folder
		IPath srcPath = getLibrarySourceFolder(module, null);
		//if folder does not exist directory exit
		if(srcPath == null){
			return result;
		}
		
		//get the file name
		String lastSegment = new Path(combinedPath).lastSegment();
		
		//attach the filename to the source folder and look if that file exists
		srcPath = srcPath.append(lastSegment);
		File file = srcPath.toFile();
		// A directory with the same name does not count as a match.
		if(file.exists() && file.isFile()){
			return CCSSourceLookupDirector.convertToObject(srcPath);
		}
		
		return result;
	}

	/**
	 * The child class should provide the source look up path where the sources to the
	 * libraries can be found.
	 * @param program
	 * @param error
	 * @return
	 */
	protected abstract IPath getLibrarySourceFolder(String program, String[] error);
	
	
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
	 * @see
	 * org.eclipse.debug.core.sourcelookup.ISourceContainer#getSourceContainers
	 * ()
	 */
	public ISourceContainer[] getSourceContainers() throws CoreException {
		// No child containers; this container is a leaf.
		return new ISourceContainer[0];
	}

	public void decoreate(String text) {
		
		fDecoration = (text == null) ? "" : text;
	}
	
	
	
	
}
