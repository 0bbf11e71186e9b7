/*
 * Base node for symbols with an address, kept both as C-style hex text and as a number. The hex
 * text decides hasAddress. The subclass hooks isCode and isData pick the properties label and
 * which views open. Code addresses open a C source editor and a disassembly view, data addresses
 * open a memory view, and anything else opens nothing.
 */
package com.ti.ccstudio.debug.service.contexts.modules;

import com.ti.ccstudio.debug.internal.modules.CSourceEditorInitData;
import com.ti.ccstudio.debug.internal.modules.DisassemblyViewInitData;
import com.ti.ccstudio.debug.internal.modules.IPartInitData;
import com.ti.ccstudio.debug.internal.modules.MemoryViewInitData;
import com.ti.debug.engine.IDspValue;

import java.math.BigInteger;

/**
 * An element for a symbol that has an address, such as a function or a label.
 */
public class SymbolElement extends Element implements IAddressableElement {

    protected String addressAsString;
    protected BigInteger addressAsNumber;

    SymbolElement(String name, Element parent) {
        super(name, parent);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Clearing only the text is enough to make hasAddress false after dispose.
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

    @Override
    public String getPropertiesString() {
        if (hasAddress()) {
            // Falls back to "Value: " when a subclass reports neither code nor data, as a label
            // outside any section does.
            String addressName = "Value: ";
            if (isCode()) {
                addressName = "Code Address: ";
            } else if (isData()) {
                addressName = "Data Address: ";
            }
            return super.getPropertiesString() + "\n" + addressName + getAddressAsString();
        }
        return super.getPropertiesString();
    }

    @Override
    public IPartInitData[] getOpenPartData() {
        if (!hasAddress()) {
            return new IPartInitData[0];
        }
        if (isCode()) {
            return new IPartInitData[] { 
                    new CSourceEditorInitData(getThreadDMContext(), getAddressAsNumber()),
                    new DisassemblyViewInitData(getThreadDMContext(), getAddressAsNumber()) };
        } else if (isData()) {
            // Page 1 when the thread has more than one memory space, otherwise 0. For example, two
            // spaces give page 1.
            int page = (getModuleManager().getThreadDMContext().getMemorySpaces().length > 1) ? 1 : 0;

            return new IPartInitData[] { new MemoryViewInitData(getThreadDMContext(), getAddressAsString(), page) };
        }
        return new IPartInitData[0];
    }

    /**
     * Both forms come from the same value, keeping text and number in step. Subclasses call this
     * rather than setting the fields directly.
     */
    protected void setAddress(IDspValue dspValue) {
        addressAsString = dspValue.toStringCStyleHex();
        addressAsNumber = dspValue.toAddress();
    }

    /**
     * With this default, a function's address opens source and disassembly views. LabelElement
     * overrides both hooks from its section.
     */
    protected boolean isCode() {
        // Symbols are treated as code unless a subclass says otherwise
        return true;
    }

    protected boolean isData() {
        return false;
    }
}
