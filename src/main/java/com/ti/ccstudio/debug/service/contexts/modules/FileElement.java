/*
 * A module-tree node for a source file that stores its compilation directory, relative name and
 * full path. It builds a C source editor open request and a symbol source-file record from those
 * paths, each tagged with the module's file. Cloning copies the strings onto a new parent.
 */
package com.ti.ccstudio.debug.service.contexts.modules;

import com.ti.ccstudio.debug.internal.modules.CSourceEditorInitData;
import com.ti.ccstudio.debug.internal.modules.IPartInitData;
import com.ti.ccstudio.debug.service.data.ModuleDMData;
import com.ti.ccstudio.debug.service.data.SymbolSourceFileInfo;

public class FileElement extends Element implements IPathElement {

    private String fileName;
    private String dirName;
    private String fullpath;

    FileElement(String name, String dirName, String fileName, String fullpath, Element parent) {
        super(name, parent);
        this.dirName = dirName;
        this.fileName = fileName;
        this.fullpath = fullpath;
        // Icon id for file nodes, fixed at construction like the other element types.
        imageId = 60;
    }
    
    @Override
    public void dispose() {
        super.dispose();
        // After dispose the getters return null and the open and properties data lose their paths,
        // so the node should not be used afterwards.
        fileName = null;
        dirName = null;
        fullpath = null;
    }
    
    @Override
    public IPartInitData[] getOpenPartData() {
        // The module file is read at call time from the root's module context, not stored on this
        // node.
        ModuleDMData moduleData = getRoot().getModuleDMContext().getModuleDMData(); 
        String modulePath = moduleData.getFile();
        return new IPartInitData[]{new CSourceEditorInitData(
                getThreadDMContext(), dirName, fileName, modulePath)};
    }


    @Override
    public String getPropertiesString() {
        return "Relative Path: " + fileName + "\n" + "Compilation Path: " + dirName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getDirName() {
        return dirName;
    }
    
    @Override
    public String getFullpath() {
        return fullpath;
    }
    

    @Override
    public Element cloneShallow(Element newParent) {
        return new FileElement(getName(), dirName, fileName, fullpath, newParent);
    }
    
    public SymbolSourceFileInfo getSymbolSourceFileInfo() {
        String outFile = getModuleDMContext().getModuleDMData().getFile();
        // Built from the directory and relative name, with the module file set as the module name.
        SymbolSourceFileInfo ret = SymbolSourceFileInfo.createSymbolSourceFileInfo(dirName, fileName);
        ret.setModuleName(outFile);
        return ret;
    }

}
