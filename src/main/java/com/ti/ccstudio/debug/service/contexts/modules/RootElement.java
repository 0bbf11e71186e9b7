package com.ti.ccstudio.debug.service.contexts.modules;

import com.ti.ccstudio.debug.service.contexts.ModuleDMContext;
import com.ti.ccstudio.debug.service.contexts.ModulesDMContext;
import com.ti.debug.engine.IFileInfo;
import com.ti.debug.engine.IFunctionInfo;
import com.ti.debug.engine.ISourceFileName;
import com.ti.debug.engine.ISymbolInfo;
import com.ti.debug.engine.ISymbolPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of a module's tree, built from the module's symbol package. Under the root: one node per
 * source file (holding the functions compiled from it), the functions without source (library
 * symbols), the globals and the labels. The modules' library and name filters apply.
 */
public class RootElement extends Element {
	private final ModuleDMContext module;

	public RootElement(ModuleDMContext module) {
		super(module.getModuleDMData().getFile(), null);
		this.module = module;
	}

	@Override
	public ModuleDMContext getModuleDMContext() {
		return module;
	}

	@Override
	public ISymbolPackage getSymbolPackage() {
		return getModuleManager().getSymbolPackage(module.getIndex());
	}

	@Override
	public String getPropertiesString() {
		return module.getPropertiesString();
	}

	/** The children of a node of this tree, or null when the module has no symbols. */
	Element[] buildChildren(Element e) {
		ISymbolPackage pkg = getSymbolPackage();
		if (pkg == null)
			return null;
		ModulesDMContext modules = getModuleManager();
		List<Element> list = new ArrayList<Element>();
		if (e == this) {
			for (int i = 0; i < pkg.getNumFiles(); i++) {
				IFileInfo file = pkg.getFileInfo(i);
				ISourceFileName n = file.getFileFullName();
				list.add(new FileElement(file.getName(), n.getCompilationPath(), n.getRelativePath(), n.getFullPath(), this));
			}
			if (!modules.hideLibrarySymbols()) {
				for (int i = 0; i < pkg.getNumFunctions(); i++) {
					IFunctionInfo f = pkg.getFunctionInfo(i);
					if (sourceOf(f) == null && shown(modules, f.getName())) {
						SymbolElement s = new SymbolElement(f.getName(), this);
						s.setAddress(f.getLogicalStartAddress().getDspValue());
						list.add(s);
					}
				}
			}
			for (int i = 0; i < pkg.getNumGlobals(); i++) {
				ISymbolInfo g = pkg.getGlobalInfo(i);
				if (shown(modules, g.getName()))
					list.add(new GlobalElement(g, g.getName(), this));
			}
			for (int i = 0; i < pkg.getNumLabels(); i++) {
				ISymbolInfo l = pkg.getLabelInfo(i);
				if (shown(modules, l.getName()))
					list.add(new LabelElement(l, l.getName(), this));
			}
		} else if (e instanceof FileElement) {
			String path = ((FileElement) e).getFullpath();
			for (int i = 0; i < pkg.getNumFunctions(); i++) {
				IFunctionInfo f = pkg.getFunctionInfo(i);
				if (path != null && path.equals(sourceOf(f)) && shown(modules, f.getName()))
					list.add(new FunctionElement(f.getName(), f, e));
			}
		}
		return list.toArray(new Element[0]);
	}

	/** The full path of the function's source file, null for a function without source. */
	private static String sourceOf(IFunctionInfo f) {
		ISourceFileName n = f.getFileFullName();
		String path = n == null ? null : n.getFullPath();
		return path == null || path.length() == 0 ? null : path;
	}

	private static boolean shown(ModulesDMContext modules, String name) {
		return name != null && name.length() > 0 && !modules.hideSymbolBasedOnNameFilter(name);
	}
}
