package com.ti.ccstudio.debug.sourcelookup;

import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;

/**
 * Container of the CCS device libraries source. Similar to the {@link CCSLibrarySourceContainer} except
 * that it points to the location of the device library source.
 *
 */
public class CCSDeviceLibraryContainer extends CCSBaseLibraryContainer
		implements Cloneable, IContextDependantSourceContainer {

	
	/**
	 * Unique identifier for the container
	 */
	public static final String TYPE_ID = "com.ti.ccstudio.debug.containerType.device.library.source";
	/**
	 * Default constructor
	 */
	public CCSDeviceLibraryContainer(){
		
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

		// fDecoration is never null, so the name just ends with an empty suffix when nothing has
		// been set.
		return "Device Library Source - " + fDecoration;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public CCSDeviceLibraryContainer clone() {
		// The copy is built fresh, so it starts with an empty decoration rather than this
		// container's.
		return new CCSDeviceLibraryContainer();
	}
	

	@Override
	protected IPath getLibrarySourceFolder(String program, String[] error) {
		
		// A null folder from the director makes the base lookup return an empty result.
		return CCSSourceLookupDirector.getDeviceLibrarySourceFolder( program, error);
	}
	
	
	
}
