package com.ti.ccstudio.debug.sourcelookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.core.sourcelookup.MappingSourceContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;

/**
 * Source mappings that apply to one module (program): its children (directory containers) are
 * searched only for source files the symbols of that module name.
 */
public class ModuleMappingSourceContainer extends MappingSourceContainer implements IContextDependantSourceContainer {

	public static final String TYPE_ID = "com.ti.ccstudio.debug.containerType.module.mapping";

	private final IPath modulePath;
	private final ISourceContainer[] children;

	public ModuleMappingSourceContainer(IPath modulePath, ISourceContainer[] children) {
		super(modulePath.toOSString());
		this.modulePath = modulePath;
		this.children = children.clone();
	}

	public IPath getModulePath() {
		return modulePath;
	}

	@Override
	public ISourceContainer[] getSourceContainers() throws CoreException {
		return children.clone();
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public ISourceContainerType getType() {
		return getSourceContainerType(TYPE_ID);
	}

	@Override
	public void init(ISourceLookupDirector director) {
		super.init(director);
		for (ISourceContainer child : children) {
			child.init(director);
		}
	}

	@Override
	public void dispose() {
		for (ISourceContainer child : children) {
			child.dispose();
		}
		super.dispose();
	}

	/** Without a context the module is unknown, so nothing is found. */
	@Override
	public Object[] findSourceElements(String name) {
		return new Object[0];
	}

	/** Searches the children by the combined name, then by the file name, for this module only. */
	public Object[] findSourceElementsFromContext(ISourceLookupContext context) throws CoreException {
		List<Object> results = new ArrayList<Object>();
		if (context instanceof ISymbolLookupContext) {
			ISymbolLookupContext symbol = (ISymbolLookupContext) context;
			if (modulePath.equals(new Path(symbol.getModuleName()))) {
				for (ISourceContainer child : children) {
					results.addAll(Arrays.asList(child.findSourceElements(symbol.getCombinedFileName())));
					results.addAll(Arrays.asList(child.findSourceElements(symbol.getFileName())));
				}
			}
		}
		return results.toArray();
	}
}
