/*
 * Represents one loaded symbols file as a data model node under its modules context, holding its
 * index, its module data and a tree of elements from a RootElement. Its base addresses for code
 * and data are optional and show up only in the properties text.
 */
package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.service.contexts.modules.Element;
import com.ti.ccstudio.debug.service.contexts.modules.IElement;
import com.ti.ccstudio.debug.service.contexts.modules.RootElement;
import com.ti.ccstudio.debug.service.data.ModuleDMData;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IModules;

/**
 * Data model context for a single module.
 * 
 */
public class ModuleDMContext extends AbstractCCSDMContext implements IModules.IModuleDMContext {
    private final ModuleDMData data;
    private final int index;
	private Element root;
	private String file;
	private BigInteger textSection;
	private BigInteger dataSection;

    public ModuleDMContext(ModulesDMContext modulesDMContext, int index, String file, BigInteger textSection, BigInteger dataSection) {
		// The context id is the parent's id, a colon, then the file name, so two modules with the
		// same file under one parent get the same id.
		super(modulesDMContext.getSessionId(), modulesDMContext.getId() + ":" + file, new IDMContext[] {modulesDMContext});
		this.index = index;
        this.data = new ModuleDMData(file);
        this.root = new RootElement(this);
        this.file = file;
        this.textSection = textSection;
        this.dataSection = dataSection;
    }
	
	public ModuleDMData getModuleDMData() {
		return data;
	}

	public int getIndex() {
		return index;
	}
	
	public IElement getRootElement() {
		return root;
	}

	public void resetRootElement() {
		// The old tree is disposed before a new root is built.
		root.dispose();
        this.root = new RootElement(this);		
	}
	
	
	/**
	 * Each section line appears only when its address is known, e.g. textSection 4096 adds "Code
	 * base address: 0x1000".
	 */
	public String getPropertiesString() {
		String text = "Symbols file: " + file;
		if (textSection != null) {
			text += "\n\tCode base address: 0x" + textSection.toString(16);
		}
		if (dataSection != null) {
			text += "\n\tData base address: 0x" + dataSection.toString(16);
		}

		return text;
	}
	
}
