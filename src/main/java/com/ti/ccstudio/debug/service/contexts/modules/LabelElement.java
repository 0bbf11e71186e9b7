/*
 * A module-tree node for a label symbol, which takes its address from the symbol's value rather
 * than from a location. The symbol's section sets the code and data flags that SymbolElement uses
 * for the properties label and the views it opens. With no section both flags stay false, giving
 * the "Value: " label and no views.
 */
package com.ti.ccstudio.debug.service.contexts.modules;

import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.ISectionInfo;
import com.ti.debug.engine.ISymbolInfo;

public class LabelElement extends SymbolElement {

    ISymbolInfo symbolInfo;
    boolean isCode;
    boolean isData;

    LabelElement(ISymbolInfo info, String name, Element parent) {
        super(name, parent);
        symbolInfo = info;
        ILValue lValue = info.getLValue();
        // A label without a value keeps a null address, so hasAddress is false.
        if (lValue.hasValue()) {
            setAddress(lValue.getValue().getDspValue());
        }
        ISectionInfo section = info.getSection();
        if (section != null) {
            isCode = section.isCode();
            isData = section.isData();
        }
    }

    /**
     * Used by CloneShallow
     */
    private LabelElement(String name, Element parent) {
        super(name, parent);
    }

    @Override
    public Element cloneShallow(Element newParent) {
        // Copies all cached fields through the private constructor, making no engine calls.
        LabelElement newElement = new LabelElement(getName(), newParent);

        newElement.symbolInfo = symbolInfo;
        newElement.addressAsString = addressAsString;
        newElement.addressAsNumber = addressAsNumber;
        newElement.isCode = isCode;
        newElement.isData = isData;

        return newElement;
    }

    @Override
    protected boolean isCode() {
        return isCode;
    }

    @Override
    protected boolean isData() {
        return isData;
    }
}
