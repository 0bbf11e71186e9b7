/*
 * A module-tree node for a function, built from engine function info. It takes the function's
 * logical start address as its address and records the source file's compilation path, relative
 * path and full path. Its children are local variables, created lazily. initialzeHasChildren reads
 * the local count into numParams, and initialze creates one LocalElement per index below that
 * count. If initialze runs while numParams is still zero, no children are created.
 */
package com.ti.ccstudio.debug.service.contexts.modules;

import com.ti.ccstudio.debug.service.data.SymbolSourceFileInfo;
import com.ti.debug.engine.IFunctionInfo;
import com.ti.debug.engine.ISymbolInfo;
import com.ti.debug.engine.ISymbolPackage;
import com.ti.debug.engine.IValue;

import java.util.ArrayList;

public class FunctionElement extends SymbolElement implements IPathElement {
    
    IFunctionInfo functionInfo;
    int numParams;
    String dirName;
    String fileName;
    String fullPath;

    FunctionElement(String name, IFunctionInfo info, Element parent) {
        super(name, parent);
        imageId = 74;
        functionInfo = info;
        // setAddress fills both the hex string and the numeric form from this start value.
        IValue value = info.getLogicalStartAddress();
        setAddress(value.getDspValue());
        dirName = info.getFileFullName().getCompilationPath();
        fileName = info.getFileFullName().getRelativePath();
        fullPath = info.getFileFullName().getFullPath();
    }
    
    /* Used by cloneShallow */
    private FunctionElement(String name, Element parent) {
        // Leaves function info, address and paths unset. cloneShallow fills them in right after.
        super(name, parent);
        imageId = 74;
    }

    @Override
    public Element cloneShallow(Element newParent) {
        // numParams is not copied, so the clone holds zero until its own initialzeHasChildren
        // recounts the locals.
        FunctionElement newElement = new FunctionElement(getName(), newParent);
        
        newElement.functionInfo = functionInfo;
        newElement.addressAsString = addressAsString;
        newElement.addressAsNumber = addressAsNumber;
        newElement.dirName = dirName;
        newElement.fileName = fileName;
        newElement.fullPath = fullPath;
        return newElement;
    }

    @Override
    public void dispose() {
        super.dispose();
        functionInfo = null;
    }
    
    @Override
    protected void initialzeHasChildren() {
        // Without a symbol package, hasChildren is left as it was and numParams stays zero.
        ISymbolPackage symbolPackage = getSymbolPackage();
        if (symbolPackage == null) {
            return;
        }
        numParams = functionInfo.getNumLocals();
        // For example, three locals give numParams 3 and hasChildren true, while zero locals give
        // false.
        hasChildren =  numParams > 0;
    }
    
    @Override
    protected void initialze() {
        ISymbolPackage symbolPackage = getRoot().getSymbolPackage();
        if (symbolPackage == null) {
            return;
        }
        
        ArrayList<Element> filteredChildren = new ArrayList<Element>();
        // Creates one child per local index in order, named from the engine's symbol info. For
        // example, a count of 2 yields locals 0 and 1.
        for (int i = 0; i < numParams; i++) {
            ISymbolInfo info = functionInfo.getLocalInfo(i);
            String name = info.getName();
            filteredChildren.add(new LocalElement(name, this));
        }
        int size = filteredChildren.size();
        children = filteredChildren.toArray(new Element[size]);
    } 
    

    @Override
    public String getDirName() {
        return dirName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }
    
    @Override
    public String getFullpath() {
        return fullPath;
    }
    
    @Override
    public String getPropertiesString() {
        // Appends the full source path under the base properties, which include the code address
        // line when an address is set.
        return super.getPropertiesString() + "\n" + "File Path: " + getFullpath();        
    }
    
    public SymbolSourceFileInfo getSymbolSourceFileInfo() {
        String outFile = getModuleDMContext().getModuleDMData().getFile();
        // Unlike a file node, the record is built from the function info and its numeric start
        // address.
        SymbolSourceFileInfo ret = SymbolSourceFileInfo.createSymbolSourceFileInfo(functionInfo, addressAsNumber);
        ret.setModuleName(outFile);        
        return ret;
    }

}
