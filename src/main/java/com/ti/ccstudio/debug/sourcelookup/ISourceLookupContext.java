package com.ti.ccstudio.debug.sourcelookup;

/**
 * What a source lookup starts from, e.g. the source file info of an address. Containers that
 * implement {@link IContextDependantSourceContainer} search by it instead of by a name.
 */
public interface ISourceLookupContext {
}
