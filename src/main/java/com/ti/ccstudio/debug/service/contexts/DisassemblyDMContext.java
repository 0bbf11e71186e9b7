/*
 * Serves DSF disassembly requests for one thread by forwarding them to the disassembly manager of
 * the thread's task. Each address-based request turns its BigInteger address into a program target
 * location, makes an asynchronous manager call, and completes the caller's request monitor from
 * the callback. The constructor registers refresh, file-loaded and property-change listeners, and
 * dispose() must be called to remove them. The file-loaded and refresh listeners share a flag so
 * that, after a program load, the next halt refreshes the views. Results for an address range are
 * padded with invalid placeholder instructions spaced by the cached minimum opcode size.
 */
package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.IDebugFilter;
import com.ti.ccstudio.debug.service.data.TIAsmInstruction;
import com.ti.ccstudio.debug.service.data.TIMixedInstruction;
import com.ti.debug.engine.IDisAsmAlignResult;
import com.ti.debug.engine.IDisAsmManager;
import com.ti.debug.engine.IDisAsmPatchResult;
import com.ti.debug.engine.IDisAsmResult;
import com.ti.debug.engine.IDisAsmSourceLine;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.ITargetLocation;
import com.ti.debug.engine.ITargetLocationFactory;
import com.ti.debug.engine.events.data.IFileLoadedEventData;
import com.ti.debug.engine.events.data.IRefreshEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.IStringEventListener;
import com.ti.xpcom.XPCOMException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;
import org.eclipse.core.runtime.IStatus;

/**
 * DSF Disassembly Data Model Context
 * 
 */
public class DisassemblyDMContext extends ThreadChildDMContext implements IDisassembly.IDisassemblyDMContext
{
	// Max lines per page
	static final int MAX_LINES_PER_PAGE = 100;

	// undocumented option for disabling opcode alignment
	static final boolean disableAlignment = System.getProperty("dasm.disableAlignment") != null;

	/** used to create target locations */
	private ITargetLocationFactory fLocationFactory;

	/** Disassembly manager of this context's task */
	private IDisAsmManager fDisAsmManager;

	/** Held so it can be removed in dispose() */
	private IObjectEventListener<IRefreshEventData> fRefreshListener;
	
	/** Held so it can be removed in dispose() */
	private IObjectEventListener<IFileLoadedEventData> fFileLoadedListener;
	/**
	 * Set by the file-loaded listener and cleared by the refresh listener when it handles a
	 * TargetHalt. While it is false, halt refreshes are ignored.
	 */
	private boolean fRefreshOnFirstHaltAfterProgramLoadedEvent = false;
	
	/** Listens for disassembly property changes */
	private IStringEventListener fPropertyListener;
	
	/** used to get minimum op-code size. This size will be used as an increment when
	 * generating BLANK ASM instructions */
	private Long fMinOpcodeSize;


	/**
	 * Creates this context's own disassembly manager from the thread's task and hooks three
	 * listeners. The listeners refer back to this context, so they stay registered until dispose()
	 * runs.
	 */
	public DisassemblyDMContext(ThreadDMContext threadDmc)
	{
		super(threadDmc, "disassembly"); //$NON-NLS-1$
		IDspTask task = getThreadDMContext().getTask();
		fDisAsmManager = task.createDisAsmManager();
		fLocationFactory = task.getLocationFactory();

		fRefreshListener = new IObjectEventListener<IRefreshEventData>()
		{
			public void onEvent(IRefreshEventData data)
			{
				IRefreshEventData.RefreshReason reason = data.getReasonForRefresh();
				// A TargetHalt refreshes only when a program load has been seen since the last
				// halt refresh. Every other reason refreshes at once.
				switch (reason)
				{
				case TargetHalt:
					// Only refresh on first halt after a program load.
					if( !fRefreshOnFirstHaltAfterProgramLoadedEvent )
						return;
					// Cleared before the refresh, so only the first halt after each load refreshes
					// and later halts return early.
					fRefreshOnFirstHaltAfterProgramLoadedEvent = false;
					break;
					
				default:
					break;
				}

				if ( CCSDebugPlugin.DEBUG )
					CCSDebugPlugin.debug("dsEVENT Refresh event (refreshing view)", IDebugFilter.DISASSEMBLY);  //$NON-NLS-1$
			    refreshView();
			}
		};
		threadDmc.getUser().onRefreshWithReason().addIObjectEventListener(fRefreshListener);

		fFileLoadedListener = new IObjectEventListener<IFileLoadedEventData>()
        {
            public void onEvent(IFileLoadedEventData data)
            {
                if ( CCSDebugPlugin.DEBUG )
                    CCSDebugPlugin.debug("dsEVENT File loaded event (refresh on next halt)", IDebugFilter.DISASSEMBLY);  //$NON-NLS-1$
                // Refreshes nothing here. It only arms the flag so that the next TargetHalt
                // refresh event updates the views.
                fRefreshOnFirstHaltAfterProgramLoadedEvent = true;
            }
        };
        threadDmc.getUser().onFileLoaded().addIObjectEventListener(fFileLoadedListener);
		
		fPropertyListener = new IStringEventListener()
        {
            public void onEvent(String property)
            {
                // Only properties that the properties object classifies as belonging to the
                // "disassembly" module cause a refresh. Any other property change is ignored.
                if( threadDmc.getPropertiesDMContext().getProperties().isModuleProperty("disassembly", property) ) //$NON-NLS-1$
                {
                    if ( CCSDebugPlugin.DEBUG )
                        CCSDebugPlugin.debug("dsEVENT Disassembly style changed (refreshing view)", IDebugFilter.DISASSEMBLY);  //$NON-NLS-1$
                    refreshView();
                }
            }
        };
        threadDmc.getPropertiesDMContext().addPropertyChangeListener(fPropertyListener);
	}
	
	/**
	 * Asks the UI delegate to refresh all disassembly views. It does nothing when the thread has
	 * no full execution context or that context is loading, so events that arrive during a load do
	 * not cause a refresh.
	 */
	private void refreshView()
	{
        // skip if there is no execution context or it is currently loading
        ICCSFullExecutionDMContext ctx = getThreadDMContext().getFullExecutionDMContext();
        if( ctx == null || ctx.isLoading() )
            return;
        
		CCSDebugPlugin.getDefault().getDebugUIDelegate().refreshDisassemblyViews();
	}

	/**
	 * Every address-based request goes through here, so addresses are always treated as
	 * program-space locations built by the task's factory.
	 */
	private ITargetLocation getTargetLocation(BigInteger address)
	{
		return fLocationFactory.program(address);
	}

	/**
	 * Removes exactly the three listeners added in the constructor. The disassembly manager itself
	 * is not released here.
	 */
	public void dispose()
	{
		getThreadDMContext().getUser().onRefreshWithReason().removeIObjectEventListener(fRefreshListener);
		getThreadDMContext().getUser().onFileLoaded().removeIObjectEventListener(fFileLoadedListener);
        getThreadDMContext().getPropertiesDMContext().removePropertyChangeListner(fPropertyListener);
	}

	/**
	 * An XPCOMException from the manager is reported as "not at the PC" instead of being thrown.
	 */
	public boolean isAddressAtPC(BigInteger address)
	{
		try
		{
			return fDisAsmManager.isAddressAtPC(getTargetLocation(address));
		}
		catch (XPCOMException e)
		{
			return false;
		}
	}

	/**
	 * Queries the manager once and caches the answer. On XPCOMException the estimate 4 is cached
	 * instead, so later calls do not query again.
	 */
	public long getMinOpcodeSize()
	{
		try
		{
			if( fMinOpcodeSize == null )
				fMinOpcodeSize = fDisAsmManager.getMinOpcodeSize(); 
		}
		catch(XPCOMException e)
		{
			// 4 is just an estimate.
			fMinOpcodeSize = 4L;
		}

		return fMinOpcodeSize;
	}
	
	/**
	 * A manager failure is reported as "patching not supported".
	 */
	public boolean canPatchAssembly()
	{
		try
		{
			return fDisAsmManager.doesTargetSupportPatchAsm();
		}
		catch (XPCOMException e)
		{
			return false;
		}
	}

	/** Patches the given instruction into memory at the given address */
	public void patchAssembly(BigInteger address, String instruction, final RequestMonitor rm)
	{
		if (CCSDebugPlugin.DEBUG) CCSDebugPlugin.debug("\tdsAddRequest patchAsm", IDebugFilter.DISASSEMBLY); //$NON-NLS-1$
		fDisAsmManager.patchAsm( getTargetLocation(address), instruction,
			new IObjectEventListener<IDisAsmPatchResult>() 
		{
			// A non-empty error message or an XPCOMException sets an error status. rm.done() runs
			// in every case, so the caller is always completed.
			public void onEvent(IDisAsmPatchResult data)
			{
				try
				{
					String errorMessage = data.getErrorMessage();
					if (errorMessage != null && errorMessage.length() != 0)
					{
						rm.setStatus(CCSDebugPlugin.createStatus(IStatus.ERROR, -1, errorMessage, null));
					}
				}
				catch (XPCOMException e)
				{
					rm.setStatus(CCSDebugPlugin.createStatus(IStatus.ERROR, -1, e.getMessage(), e));
				}

				rm.done();
				if (CCSDebugPlugin.DEBUG) CCSDebugPlugin.debug("\tdsEvent patchAsm completed", IDebugFilter.DISASSEMBLY); //$NON-NLS-1$
			}
		} );
	}

	/** Aligns the address to an opcode boundary. The result is never larger than the
	 * requested address. */
	public void alignOpcode(BigInteger address, final DataRequestMonitor<BigInteger> drm)
	{
		// skip if disabled
		if( disableAlignment )
		{
			// When the system property dasm.disableAlignment is set, the requested address is
			// returned unchanged without asking the target.
			drm.setData(address);
			drm.done();
			return;
		}
		
		if (CCSDebugPlugin.DEBUG) CCSDebugPlugin.debug("\tdsAddRequest alignOpcode - 0x" + address.toString(16), IDebugFilter.DISASSEMBLY); //$NON-NLS-1$
		fDisAsmManager.alignAddress( getTargetLocation(address),
			new IObjectEventListener<IDisAsmAlignResult>()
		{
			public void onEvent(IDisAsmAlignResult result)
			{
				// A result code of 0 means alignment failed. The monitor is failed with code -1
				// and gets no data.
				if( result.getResultCode() == 0 )
				{
					CCSDebugPlugin.failRequest(drm, -1);
					if (CCSDebugPlugin.DEBUG) CCSDebugPlugin.debug("\tdsEvent alignOpcode failed", IDebugFilter.DISASSEMBLY); //$NON-NLS-1$
				}
				else
				{
					BigInteger alignedAddr = result.getAlignedLocation().getAddress();
					
					// Example: a request for 0x1002 that the target aligns to 0x1004 logs a
					// warning and returns 0x1002, keeping the promise that the result never
					// exceeds the input.
					if( alignedAddr.compareTo(address) > 0 )
					{
						String msg = getTask().getFullPathName() +
							" - WARNING: opCode alignment dropped! (Requested address 0x" + //$NON-NLS-1$
							Long.toHexString(address.longValue()) + " | aligned address 0x" + //$NON-NLS-1$
							alignedAddr.toString(16) + ")"; //$NON-NLS-1$
					
						CCSDebugPlugin.log(msg);
						if (CCSDebugPlugin.DEBUG) CCSDebugPlugin.debug("\t" + msg, IDebugFilter.DISASSEMBLY); //$NON-NLS-1$
						
						// don't allow the aligned address to be larger than the input value
						alignedAddr = address;
					}

                    if (CCSDebugPlugin.DEBUG) CCSDebugPlugin.debug("\tdsEvent alignOpcode completed - 0x" + alignedAddr.toString(16), IDebugFilter.DISASSEMBLY); //$NON-NLS-1$
					drm.setData(alignedAddr);
					drm.done();
				}
			}
		} );
	}
	
	/** 
	 * Creates invalid placeholder instructions, one per minimum opcode size, from
	 * nextStartAddr (but not before reqStartAddr) up to the requested end address.
	 */
	private List<TIAsmInstruction> createInvalidAddressRange(BigInteger reqStartAddr, BigInteger requestEndAddr, BigInteger nextStartAddr)
	{
		// Example with reqStart 0x1000, end 0x1010, next 0x1008 and opcode size 4: the loop starts
		// at 0x1008 and adds it because 0x100C < 0x1010. It stops at 0x100C because 0x1010 is not
		// below the end. A slot is added only when it ends strictly before reqEndAddr.
		List<TIAsmInstruction> instructions = new ArrayList<TIAsmInstruction>();
		
		long reqEndAddr = requestEndAddr.longValue();
		long tmp = nextStartAddr.longValue();
		
		// Clamps the start so that placeholders never begin before the requested range. Passing
		// zero therefore starts at reqStartAddr.
		if( tmp < reqStartAddr.longValue() )
		    tmp = reqStartAddr.longValue();

		long opCode = getMinOpcodeSize();
		
		for( long i = tmp;  i + opCode < reqEndAddr; i += opCode )
			instructions.add(TIAsmInstruction.createInvalidInstruction(BigInteger.valueOf(i))); 
		
		return instructions;
	}

	public void getInstructions(final BigInteger startAddr, final BigInteger endAddr, final DataRequestMonitor<IInstruction[]> drm)
	{
		if (CCSDebugPlugin.DEBUG)
			CCSDebugPlugin.debug("\tdsAddRequest getInstructions startAddr=0x" + startAddr.toString(16) + " endAddr=0x" + endAddr.toString(16), IDebugFilter.DISASSEMBLY); //$NON-NLS-1$ //$NON-NLS-2$
		
		ITargetLocation location = getTargetLocation(startAddr);
		// The byte span is narrowed to a short, which keeps only its low 16 bits. For example, a
		// span of 0x10000 bytes becomes 0.
		short count = endAddr.subtract(startAddr).shortValue();
		
		fDisAsmManager.disassemble(location, count, false, 
			new IObjectEventListener<IDisAsmResult>() 
		{
			public void onEvent(IDisAsmResult result)
			{
				List<TIAsmInstruction> instructions = new ArrayList<TIAsmInstruction>();
				try
				{
					int ret = result.getReturnCode();
					// Return codes 0 and 1 both mean the result carries decoded lines. Any other
					// code makes the whole requested range placeholders.
					if( ret == 0 || ret == 1 )
					{
    					int lines = result.getNumberOfLines();
    					for (int i = 0; i < lines; i++)
    					{
    						IDisAsmSourceLine line = result.getLine(i);
    						instructions.add(new TIAsmInstruction(line));
    					}
    					
    					// The next start location follows the last decoded line. Padding from
    					// there fills the rest of the requested range with invalid entries.
    					instructions.addAll( createInvalidAddressRange(startAddr, endAddr, result.getNextStartLocation().getAddress()) );
					}
					else
					{
					    // the whole requested range is treated as invalid
					    instructions.addAll( createInvalidAddressRange(startAddr, endAddr, BigInteger.ZERO) );
					}
				}
				catch (XPCOMException e)
				{
					// Any lines decoded before the exception are discarded. The monitor still
					// completes successfully, with an empty array rather than an error.
					instructions = new ArrayList<TIAsmInstruction>();
				}

				// The array is created as TIAsmInstruction[] and cast to the IInstruction[] type
				// the monitor expects.
				drm.setData( (IInstruction[]) instructions.toArray(new TIAsmInstruction[0]) );
				drm.done();
				
				if (CCSDebugPlugin.DEBUG) CCSDebugPlugin.debug("\tdsEvent getInstruction completed", IDebugFilter.DISASSEMBLY); //$NON-NLS-1$
			}
		} );
	}
	
	public void getInstructions(String filename, int linenum, int lines, DataRequestMonitor<IInstruction[]> drm)
	{
		if (CCSDebugPlugin.DEBUG) CCSDebugPlugin.debug("\tdsAddRequest getInstructions completed", IDebugFilter.DISASSEMBLY); //$NON-NLS-1$
		// Lookup by file and line is not offered. The request fails at once with code 10004.
		CCSDebugPlugin.failRequest(drm, 10004, "Feature not supported."); //$NON-NLS-1$
	}

	public void getMixedInstructions(BigInteger startAddr, BigInteger endAddr, DataRequestMonitor<IMixedInstruction[]> drm)
	{
		if (CCSDebugPlugin.DEBUG)
			CCSDebugPlugin.debug("\tdsAddRequest getMixedInstructions  startAddr=0x" + startAddr.toString(16) + " endAddr=0x" + endAddr.toString(16), IDebugFilter.DISASSEMBLY); //$NON-NLS-1$ //$NON-NLS-2$
		ITargetLocation location = getTargetLocation(startAddr);
		short count = endAddr.subtract(startAddr).shortValue();

		// ask for source as well
		fDisAsmManager.disassemble(location, count, true, 
			new IObjectEventListener<IDisAsmResult>() 
		{
			public void onEvent(IDisAsmResult result)
			{
				// Unlike the plain instruction request, the mixed result gets no invalid-address
				// padding.
				TIMixedInstruction[] instrs = createMixedInstructions(result);
				drm.setData(instrs);
				drm.done();
				
				if (CCSDebugPlugin.DEBUG) CCSDebugPlugin.debug("\tdsEvent getMixedInstructions completed", IDebugFilter.DISASSEMBLY); //$NON-NLS-1$
			}
		} );
	}

	public void getMixedInstructions(String filename, int linenum, int lines, DataRequestMonitor<IMixedInstruction[]> drm)
	{
		if (CCSDebugPlugin.DEBUG) CCSDebugPlugin.debug("\tdsAddRequest getMixedInstructions  filename=" + filename + " linenum=" + linenum + " lines=" + lines, IDebugFilter.DISASSEMBLY); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Lookup by file and line is not offered for mixed instructions either. The request fails
		// at once with code 10004.
		CCSDebugPlugin.failRequest(drm, 10004, "Feature not supported."); //$NON-NLS-1$
	}

	private TIMixedInstruction[] createMixedInstructions(IDisAsmResult result)
	{
		// Passing a null filename and -1 makes each disassembled line take its own source file and
		// line number from the result.
		return createMixedInstructions(result, null, -1);
	}
	
	/**
	 * Groups consecutive disassembled lines that share a source file and line number into one
	 * mixed instruction, in result order.
	 */
	private TIMixedInstruction[] createMixedInstructions(IDisAsmResult result, String filename, int lineNumber)
	{
		List<TIMixedInstruction> instrs = new ArrayList<TIMixedInstruction>();

		// Cache the source file names
		List<String> srcFileCache = new ArrayList<String>();
		// Lines refer to source files by index, so the names are read once into a list indexed the
		// same way.
		int numOfSrcFiles = result.getNumberOfSourceFiles();
		for (int i = 0; i < numOfSrcFiles; i++)
		{
			String srcFile = result.getSourceFileName(i);
			srcFileCache.add(srcFile);
		}

		String lastFilename = filename;
		int lastLineNumber = lineNumber;
		TIMixedInstruction instr = null;
		int lines = result.getNumberOfLines();
		for (int i = 0; i < lines; i++)
		{
			IDisAsmSourceLine srcLine = result.getLine(i);

			String myFilename = filename;
			int myLineNumber = lineNumber;
			
			// Get new filename and line number
			if (filename == null || lineNumber == -1)
			{
				myLineNumber = srcLine.getSourceFileLineNumber();
				int fileIndex = srcLine.getSourceFileIndex();
				// An index outside the cached list leaves the filename as passed in, which is null
				// in the default call.
				if (fileIndex >= 0 && fileIndex < srcFileCache.size())
					myFilename = srcFileCache.get(fileIndex);
			}

			// Example: lines at (a.c,10), (a.c,10), (a.c,11) give two mixed instructions, the
			// first holding two assembly instructions. A null filename never matches, so such
			// lines always start a new group.
			if (myFilename != null && myFilename.equals(lastFilename)
					&& myLineNumber == lastLineNumber)
			{
				instr.appendInstruction(new TIAsmInstruction(srcLine));
			}
			else
			{
				instr = new TIMixedInstruction(myFilename, myLineNumber, new TIAsmInstruction(srcLine));
				instrs.add(instr);
			}

			// Remembers this line's position so the next line can tell whether it continues the
			// same group.
			lastFilename = myFilename;
			lastLineNumber = myLineNumber;
		}

		return instrs.toArray(new TIMixedInstruction[0]);
	}
}
