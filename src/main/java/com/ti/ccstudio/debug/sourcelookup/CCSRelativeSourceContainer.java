/*
 * Maps a source path recorded in a program to a user-chosen location by swapping directory
 * prefixes. The container holds the module path and the element's directory and file name, which
 * come from setContext or the copy constructor, plus the user path. findSourceElementsFromContext
 * answers only for a context of the same module. findSoruceElementAbsolute then strips the
 * trailing directories that the element's directory shares with the user path, and replaces the
 * remaining element prefix of the requested name with the remaining user prefix. Every lookup is
 * recomputed from the fields.
 */
package com.ti.ccstudio.debug.sourcelookup;

import com.ti.ccstudio.debug.service.data.SymbolSourceFileInfo;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;

/**
 * Reads the path from the program, extracts the directory and looks for a user
 * defined file in the same directory.
 */
public class CCSRelativeSourceContainer extends AbstractSourceContainer
		implements IContextDependantSourceContainer {
	
	public static final String TYPE_ID = "com.ti.ccstudio.debug.core.containerType.relative";
	
	/**
	 * The element and module fields start as empty strings, not null, until setContext or the copy
	 * constructor fills them.
	 */
	private String elementDirPath = new String();
	private String elementFilePath = new String();
	private String modulePath = new String();
	private String userPath = new String();
	
	/**
	 * @param userDefinedPath relative path specified by the user 
	 */
	public CCSRelativeSourceContainer(String userDefinedPath) {
		
		userPath = userDefinedPath;
	}
	
	/**
	 * Should only be used to copy an existing container.
	 * @param elementDirPath
	 * @param elementFilePath
	 * @param modulePath
	 * @param userRelativePath
	 */
	public CCSRelativeSourceContainer(String elementDirPath, String elementFilePath, String modulePath, String userRelativePath){
		this.elementDirPath = elementDirPath;
		this.elementFilePath = elementFilePath;
		this.userPath = userRelativePath;
		this.modulePath = modulePath;
	}
	
	 
	public Object[] findSourceElements(String name) throws CoreException{
		
		// Only a name equal to the user path itself is answered, and it is returned unchanged.
		if (name.equals( userPath))
			return new String[] {userPath};
		else
			return new Object[0];
	}
	
	
	public String getName(){
		return elementDirPath + elementFilePath +" : "+getModuleName()+" --" + getUserPath();
	}
	
	
	public ISourceContainerType getType(){
		return getSourceContainerType(TYPE_ID);
	}
	
	public void setContext(ISymbolLookupContext context){
		
		// setContext replaces the module and both element parts but keeps the user path.
		modulePath = context.getModuleName();
		elementDirPath = context.getDirName();
		elementFilePath = context.getFileName();
		
	}
	
	private Object[] findSoruceElementAbsolute(String name){
		
		IPath elementCanonical= null, nameCanonical= null,userCanonical = null;
		String combinedElementPath = SymbolSourceFileInfo.combineNames(elementDirPath, elementFilePath);

		elementCanonical= new Path(combinedElementPath);
		nameCanonical= new Path(name);
		userCanonical = new Path(userPath);
				
		// if a name has device and one of them doesn't, these object are not
		// same
		boolean sameDevice = false;
		// The device of the requested name is compared with the element's, not with the user
		// path's. A device on only one side means no match.
		String namePathDevice = nameCanonical.getDevice();
		if(namePathDevice == null){
			sameDevice = (elementCanonical.getDevice() == null);
		}
		else{
			sameDevice = namePathDevice.equals(elementCanonical.getDevice());
		}
		if(!sameDevice){
			return new Object[0];
		}
		
		IPath elmenentWithoutFile = null;
		//a single segment has no parent directory; use an empty path instead
		if (elementCanonical.segmentCount() == 1){
			elmenentWithoutFile = new Path("");
		}
		else{
			elmenentWithoutFile = elementCanonical.removeLastSegments(1);
		}
		
		IPath minumumReplacementElement = elmenentWithoutFile;
		IPath minumumReplacementUser = userCanonical;
		IPath longestCommonPath = new Path("");
		
		//strip the trailing segments that both paths have in common
		while(minumumReplacementElement.segmentCount() > 0 &&
			minumumReplacementUser.segmentCount() > 0){
				String currentElementSegment = minumumReplacementElement.lastSegment();
				String currentUserSegment = minumumReplacementUser.lastSegment();
			
				// String equals is case-sensitive, and the first differing segment ends the strip.
				if(currentElementSegment.equals(currentUserSegment)){
					minumumReplacementElement = minumumReplacementElement.removeLastSegments(1);
					minumumReplacementUser = minumumReplacementUser.removeLastSegments(1);
					longestCommonPath = new Path(currentElementSegment).append(longestCommonPath);
				}
				else{
					//get out
					break;
				}
			
		
		}
		
		// Continuing the example, the name C:/build/src/util/x.c loses one segment, giving
		// src/util/x.c. Appending that to D:/work gives D:/work/src/util/x.c. A name outside
		// C:/build yields nothing.
		if(minumumReplacementElement.isPrefixOf(nameCanonical)){
			
			//calculate the corrected path
			IPath correctedName = nameCanonical.removeFirstSegments(minumumReplacementElement.segmentCount());
			correctedName = minumumReplacementUser.append(correctedName);
			
			return CCSSourceLookupDirector.convertToObject( correctedName);
			
		}
		
		return new Object[0];
	
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.sourcelookup.ISourceContainer#findSourceElementsFromContext(org.eclipse.debug.core.sourcelookup.ISourceLookupContext)
	 */
	public Object[] findSourceElementsFromContext(ISourceLookupContext context)
			throws CoreException {
	
		
		//retrieve the source element
		Object[] result = new Object[0];
		
		if(context != null && (context instanceof ISymbolLookupContext)){
			
			ISymbolLookupContext symbolLookupContext= (ISymbolLookupContext)context;
			
			String moduleName = symbolLookupContext.getModuleName();
			// Both values are compared as Paths, so different separator styles still match.
			if(! new Path(modulePath).equals(new Path(moduleName))){
				return new Object[0];
			}
			
			Object[] found = findSoruceElementAbsolute(symbolLookupContext.getCombinedFileName());
			if(found.length > 0){
				return found;
			}
			
		}
		
		return result;
		
	}

	
	public String getUserPath(){
	return userPath;
	}
	
	
	public String getModulePath(){
		return modulePath;
	}
	
	public String getElementDirPath(){
		return elementDirPath;
	}
	
	public String getElementFilePath(){
		return elementFilePath;
	}
	
	private String getModuleName(){
		
		// Only the last segment is used, and only in getName; an empty module path gives null
		// here.
		return new Path(modulePath).lastSegment();
	}
	
	
}
