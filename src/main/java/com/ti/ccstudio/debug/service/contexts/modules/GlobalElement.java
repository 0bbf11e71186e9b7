/*
 * A module-tree node for a global variable, which reads its location from engine symbol info. When
 * the symbol's value has a location with a raw memory range, it records that range's address, page
 * and address size, plus a C-style hex address string. Otherwise no address is kept. The hex
 * string decides hasAddress. That in turn controls whether the properties list address, page and
 * size, and whether a memory view open request is returned.
 */
package com.ti.ccstudio.debug.service.contexts.modules;

import com.ti.ccstudio.debug.internal.modules.IPartInitData;
import com.ti.ccstudio.debug.internal.modules.MemoryViewInitData;
import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.ILocation;
import com.ti.debug.engine.IRawMemoryRange;
import com.ti.debug.engine.ISymbolInfo;

import java.math.BigInteger;

public class GlobalElement extends Element implements IAddressableElement {

    protected ISymbolInfo info;
    private String addressAsString;
    private BigInteger addressAsNumber;
    private int page;
    private int addressSize;

    GlobalElement(ISymbolInfo info, String name, Element parent) {
        super(name, parent);
        imageId = 76;

        this.info = info;

        // A symbol without a location or without a raw memory range keeps null address fields,
        // with page and size left at zero.
        ILValue lValue = info.getLValue();
        if (lValue.hasLocation()) {
            ILocation location = lValue.getLocation();
            if (location.hasRawMemoryRange()) {
                IRawMemoryRange range = location.getRawMemoryRange();
                addressAsNumber = range.getAddress2();
                page = range.getPage();
                addressSize = range.getAddressSize();
                // The text comes from the location's address while the number comes from the
                // range. Both are set only in this branch.
                addressAsString = location.getAddress().getDspValue().toStringCStyleHex();
            }
        }
    }
    
    @Override
    public Element cloneShallow(Element newParent) {
        // Uses the private constructor so the engine lookups are not repeated. All cached fields
        // are copied across.
        GlobalElement newElement = new GlobalElement(getName(), newParent);
        newElement.info = info;
        newElement.addressAsString = addressAsString;
        newElement.addressAsNumber = addressAsNumber;
        newElement.page = page;
        newElement.addressSize = addressSize;       
        return newElement;
    }

    private GlobalElement(String name, Element parent) {
        super(name, parent);
        imageId = 76;
    }

    @Override
    public void dispose() {
        super.dispose();
        info = null;
        // Clearing the string makes hasAddress false after dispose, which also suppresses the
        // address properties and the open request.
        addressAsString = null;
    }

    @Override
    public boolean hasAddress() {
        if (addressAsString != null) {
            return true;
        }
        return false;
    }

    @Override
    public String getAddressAsString() {
        return addressAsString;
    }

    @Override
    public BigInteger getAddressAsNumber() {
        return addressAsNumber;
    }

    private int getPage() {
        return page;
    }

    
    /**
     * The raw range's address size, which is zero when no range was found.
     */
    protected int getSize() {
        return addressSize;
    }

    @Override
    public String getPropertiesString() {
        if (hasAddress()) {
            return super.getPropertiesString() + "\n" + "Address: " + getAddressAsString() + "\n" + "Page: "
                    + getPage() + "\n" + "Size: " + getSize();
        }
        return super.getPropertiesString();
    }

    @Override
    public IPartInitData[] getOpenPartData() {
        // Returns an empty array when there is no address to open.
        if (!hasAddress()) {
            return new IPartInitData[0];
        }
        // Opens a memory view at the hex address on the page recorded from the symbol's range.
        return new IPartInitData[] { new MemoryViewInitData(getThreadDMContext(), getAddressAsString(), getPage()) };
    }
}
