/*
 * Saves a module mapping container as a moduleMapping element that carries the module path and its
 * children, and rebuilds the container from that element. Children are written and read with the
 * CPU-specific type's helpers, so they take the same nested container form and their types must be
 * registered. The module-specific error messages are passed in so that failures name this type.
 */
package com.ti.ccstudio.debug.sourcelookup;

import com.ti.ccstudio.debug.CCSDebugMessages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Factory for the {@link ModuleMappingSourceContainer}; memento
 * <code>&lt;moduleMapping modulePath=".."&gt;&lt;container typeId=".." memento=".."/&gt;...&lt;/moduleMapping&gt;</code>.
 */
public class ModuleMappingSourceContainerType extends AbstractSourceContainerTypeDelegate {

	private static final String ELEMENT_MODULE_MAPPING = "moduleMapping";
	private static final String ATTR_MODULE_PATH = "modulePath";

	public ISourceContainer createSourceContainer(String memento) throws CoreException {
		Element root = parseDocument(memento);
		if (!ELEMENT_MODULE_MAPPING.equals(root.getNodeName())) {
			abort(CCSDebugMessages.ModuleMappingSourceContainerType_InvalidMemento, null);
		}
		String modulePath = root.getAttribute(ATTR_MODULE_PATH);
		if (modulePath.length() == 0) {
			// As with the CPU name, a missing attribute reads as an empty string and aborts here.
			abort(CCSDebugMessages.ModuleMappingSourceContainerType_MappingExpected, null);
		}
		return new ModuleMappingSourceContainer(new Path(modulePath), CPUSpecificSourceContainerType.readChildren(root,
				CCSDebugMessages.ModuleMappingSourceContainerType_TypeExpected,
				CCSDebugMessages.ModuleMappingSourceContainerType_MementoExpected));
	}

	public String getMemento(ISourceContainer container) throws CoreException {
		Document document = newDocument();
		Element root = document.createElement(ELEMENT_MODULE_MAPPING);
		// The portable form uses forward slashes, so the stored path does not depend on the host's
		// separator; createSourceContainer turns it back into a Path.
		root.setAttribute(ATTR_MODULE_PATH, ((ModuleMappingSourceContainer) container).getModulePath().toPortableString());
		CPUSpecificSourceContainerType.writeChildren(root, container.getSourceContainers());
		document.appendChild(root);
		return serializeDocument(document);
	}
}
