package com.ti.ccstudio.debug.service.contexts.modules;

import java.math.BigInteger;

/**
 * Implemented by module tree elements that may have an address. In SymbolElement and
 * GlobalElement, hasAddress checks only the string form.
 */
public interface IAddressableElement {

    /** 
     * Returns whether this element has an address 
     */
    public abstract boolean hasAddress();

    /** 
     * Returns the address of this element as a string.
     * 
     * @return A string containing the address of a symbol or <code> null </code> otherwise.
     */
    public abstract String getAddressAsString();

    /** 
     * Returns the address of this element as a number.
     * 
     * @return A BigInteger containing the address of a symbol or <code> null </code> otherwise.
     */
    public abstract BigInteger getAddressAsNumber();
}
