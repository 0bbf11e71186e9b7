/* Stand-in for CDT's DSF debug model: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.debug.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;

/**
 * Memory block retrieval of a DSF session. This base retrieves no blocks itself (subclasses
 * do); it saves the memory monitors that the platform holds for it into the launch configuration.
 */
public class DsfMemoryBlockRetrieval extends PlatformObject implements IMemoryBlockRetrievalExtension {

	/** Launch configuration attribute: the expressions (or hex start addresses) of the saved memory monitors. */
	public static final String ATTR_MEMORY_BLOCKS = "org.eclipse.cdt.dsf.debug.model.memoryBlocks";

	private final ILaunchConfiguration fLaunchConfig;

	/** @param modelId the debug model of the session's elements */
	public DsfMemoryBlockRetrieval(String modelId, ILaunchConfiguration config, DsfSession session) throws DebugException {
		fLaunchConfig = config;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		throw notSupported();
	}

	@Override
	public IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object context) throws DebugException {
		throw notSupported();
	}

	private DebugException notSupported() {
		return new DebugException(new Status(IStatus.ERROR, DebugPlugin.getUniqueIdentifier(),
				DebugException.NOT_SUPPORTED, "Memory block retrieval not supported", null));
	}

	/** Writes the memory monitors registered for this retrieval into the launch configuration. */
	public void saveMemoryBlocks() {
		List<String> blocks = new ArrayList<String>();
		for (IMemoryBlock b : DebugPlugin.getDefault().getMemoryBlockManager().getMemoryBlocks(this)) {
			blocks.add(b instanceof IMemoryBlockExtension ? ((IMemoryBlockExtension) b).getExpression()
					: "0x" + Long.toHexString(b.getStartAddress()));
		}
		try {
			if (blocks.equals(fLaunchConfig.getAttribute(ATTR_MEMORY_BLOCKS, new ArrayList<String>()))) return;
			ILaunchConfigurationWorkingCopy wc = fLaunchConfig.getWorkingCopy();
			wc.setAttribute(ATTR_MEMORY_BLOCKS, blocks);
			wc.doSave();
		} catch (CoreException e) {
			DebugPlugin.log(e);
		}
	}
}
