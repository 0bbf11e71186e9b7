/*
 * Source container for run-time library sources. The lookup itself runs in
 * CCSBaseLibraryContainer, and this subclass supplies the folder from CCSSourceLookupDirector, a
 * type id for its persistence factory and a display name.
 */
package com.ti.ccstudio.debug.sourcelookup;

import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;

public class CCSLibrarySourceContainer extends CCSBaseLibraryContainer
		implements Cloneable, IContextDependantSourceContainer {

	
	/**
	 * Unique identifier for the container
	 */
	public static final String TYPE_ID = "com.ti.ccstudio.debug.containerType.library.source";
	
	/**
	 * Default constructor
	 */
	public CCSLibrarySourceContainer(){
		
	}
	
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
	 * @see org.eclipse.debug.core.sourcelookup.ISourceContainer#getName()
	 */
	public String getName() {

		// fDecoration stays empty until decoreate is called, so the name then ends in a bare dash
		// and space.
		return "RTS Library Source - " + fDecoration;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public CCSLibrarySourceContainer clone() {
		// The clone is a new container, so a decoration set on this one is not carried over.
		return new CCSLibrarySourceContainer();
	}

	@Override
	protected IPath getLibrarySourceFolder(String program, String[] error) {
				
		return CCSSourceLookupDirector.getLibrarySoruceFolder( program, error);
	}

	

}
