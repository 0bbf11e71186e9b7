/*
 * Represents one debug task in the DSF data model, wrapping the IDspTask it is built from and the
 * IDspUser created from that task. Per-thread child contexts (memory, modules, disassembly, stack,
 * execution, breakpoints, source lookup, properties, OS debugging) are created lazily, each behind
 * its own lock, and cached for the life of this object. The constructor creates several of them
 * eagerly and registers a connect listener that re-applies a stored profile clock preference.
 * Program and symbol requests are recorded in the MRU programs list, forwarded to the task's
 * symbol manager, and completed on the DSF RequestMonitor from the string callback. Memory page
 * data is cached and rebuilt on the first query after the target connection goes down and comes
 * back.
 */
package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.IDebugFilter;
import com.ti.ccstudio.debug.internal.MRUProgramsList;
import com.ti.ccstudio.debug.internal.SyncRequestTracker;
import com.ti.ccstudio.debug.internal.memory.CCSMemoryBlockRetrieval;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.service.IDSBackendService;
import com.ti.ccstudio.debug.service.data.MemoryPagesDMData;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IProcessorInfo;
import com.ti.debug.engine.IProfileClockManager;
import com.ti.debug.engine.ISymbolInfoList;
import com.ti.debug.engine.ITargetConnection;
import com.ti.debug.engine.events.types.IBooleanEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.debug.engine.events.types.IStringEventListener;
import com.ti.xpcom.XPCOMException;

import java.math.BigInteger;
import java.util.ArrayList;

import org.eclipse.cdt.debug.core.model.provisional.IRecurringDebugContext;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IModules;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.ISourceLookup;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.osgi.service.prefs.BackingStoreException;

/**
 * One object serves as the execution, disassembly, memory, symbol, breakpoint-target,
 * source-lookup and task context for its task, so DSF services that look up any of these context
 * types on this node get the same thread.
 */
public class ThreadDMContext extends BaseExecutionNodeDMContext 
	implements IRunControl.IExecutionDMContext, IDisassembly.IDisassemblyDMContext, IMemory.IMemoryDMContext, 
						      IRecurringDebugContext, IModules.ISymbolDMContext, IBreakpoints.IBreakpointsTargetDMContext, ISourceLookup.ISourceLookupDMContext, IDSBackendService.IDSTaskContext {
								
    /**
     * Instance-scope preference node; every key written through it is prefixed with
     * getContextID(), so each thread keeps its own profile clock settings.
     */
    private IEclipsePreferences preferences;

	private final String displayName;
	
	private final IDspTask task;
	private final IDspUser user;
	private final CPUWrapper cpuWrapper;
	/**
	 * Read once from the user in the constructor; it fixes which execution context class
	 * getExecutionDMContext builds.
	 */
	private final Boolean capableExecutionControl;

	//memory pages cache
	private MemoryPagesDMData memoryPages;
	/**
	 * True means the next query made while connected or connecting must discard the cached pages
	 * and rebuild them; it is set again each time a query sees the target in any other state.
	 */
	private boolean refreshMemoryData = true;
	/**
	 * Guards both memoryPages and refreshMemoryData, which getMemoryPagesDMData reads and writes
	 * together.
	 */
	Object memoryPagesLock = new Object();

	private MemoryDMContext memoryDMContext;
	Object  memoryDMContextLock = new Object();
	
	/**
	 * Built lazily without a lock; it stays null until an application context with a launch and a
	 * live DSF session exist.
	 */
	private DsfMemoryBlockRetrieval memoryBlockTrieval = null;

	private ModulesDMContext modulesDMContext;
	Object  modulesDMContextLock = new Object();
	
	private DisassemblyDMContext disassemblyDMContext;
    Object  disassemblyDMContextLock = new Object(); 
	
	private StackDMContext stackDMContext;
    Object  stackDMContextLock = new Object();  
	
	private ICCSExecutionDMContext executionDMContext;
    Object  executionDMContextLock = new Object();  
    
    @ThreadSafe
    private BreakpointManagerDMContext bpManagerCtx = null;
    private Object bpManagerCtxLock = new Object();

    @ThreadSafe
    private SourceLookupDMContext sourceLookupDMCtx = null;
    private Object sourceLookupCtxLock = new Object();
    
    @ThreadSafe
    private PropertiesDMContext propertiesDMCtx = null;
    private Object propertiesCtxLock = new Object();
    
    TargetIO targetIO = null;
    
    /**
     * The thread passed to the constructor as parent, returned unchanged by getPhisicalParent.
     */
    private ThreadDMContext phisicalParent;
    
    /**
     * Guarded by disposedLock and set once, at the end of dispose.
     */
    private Boolean disposed = false;
    private final Object disposedLock = new Object();

    @ThreadSafe
    private OSDebuggingDMContext osDebuggingDMContext;
    Object  osDebuggingDMContextLock = new Object(); 
    
    
    /**
     * This context provides information about the "virtual" view to which this thread
     * is attached.
     */
    private IVurtualDMContainer defaultParent;
    
    /**
     * Kept in a field so dispose can remove the same listener instance it added to the task's
     * onConnected event.
     */
    private ISimpleEventListener onConnectEventListener;
    
	/**
	 * dspTask is dereferenced at once, so it must not be null; super receives the task's full path
	 * name, and displayName is then captured from getId().
	 */
	public ThreadDMContext(String sessionId, ApplicationDMContext appDMContext, IVurtualDMContainer initialGroupDMContext, IDspTask dspTask, ThreadDMContext phisicalParent) {
		super(sessionId, dspTask.getFullPathName(), appDMContext, initialGroupDMContext);
		
		preferences = InstanceScope.INSTANCE.getNode("com.ti.ccstudio.debug");
		
		task = dspTask;
		// A new user is created for this context, and all user-level calls in this class (goMain,
		// address sizes, memory pages) go through it.
		user = dspTask.createDspUser();
		
		displayName = getId();
			
		capableExecutionControl = user.capableExecutionControl();
		// The CPU wrapper is looked up by this thread's id in the application context.
		cpuWrapper = appDMContext.getCPUWrapper(getId());
		
		this.phisicalParent = phisicalParent;
		
		// These getters create and cache their children on first call; the execution context must
		// come after capableExecutionControl is set above, because its class is chosen from that
		// flag.
		getMemoryDMContext();
		getExecutionDMContext();
		getModulesDMContext();
		
        initTargetIO();
        getBreakpointManagerDMContext();

        //
        // Use the stored profile clock enable preference to enable the profile
        // clock once the target connection is established.
        //
        onConnectEventListener = new ISimpleEventListener() {
			public void onEvent() {
				// For a context id "X" the key is "X_PROFILE_CLOCK_ENABLE"; the default false
				// leaves the clock alone unless setProfileClockEnable(true) stored it earlier.
				if (preferences.getBoolean(getContextID() + "_PROFILE_CLOCK_ENABLE", false)) {
					setProfileClockEnable(true);
				}
			}
        };
        // Registered on every construction; dispose removes it so a disposed thread no longer
        // reacts to connects.
        task.getTargetConnection().onConnected().addISimpleEventListener(onConnectEventListener);
	}

	
	public boolean isDisposed() {
	    // Takes the same lock as dispose, so a caller blocks while teardown runs and sees false
	    // until it has finished.
	    synchronized (disposedLock) {
	        return disposed.booleanValue();
	    }
	}
	
	@ThreadSafe
   public void dispose() {
	    synchronized (disposedLock) {
    	    if (targetIO != null) {
    	        targetIO.dispose();
    	        targetIO = null;
    	    }
	        
            
            synchronized (bpManagerCtxLock) {
                if (bpManagerCtx != null) {
                    bpManagerCtx.dispose();
                    bpManagerCtx = null;
                }
            }
            
            synchronized (modulesDMContextLock) {
                if (modulesDMContext != null) {
                    modulesDMContext.dispose();
                    modulesDMContext = null;
                }
            }
            
            synchronized (disassemblyDMContextLock) {
                if (disassemblyDMContext != null) {
                    disassemblyDMContext.dispose();
                    disassemblyDMContext = null;
                }
            }
            
            synchronized (memoryDMContextLock) {
                if (memoryDMContext != null) {
                    memoryDMContext.dispose();
                    memoryDMContext = null;
                }
            }
            
            task.getTargetConnection().onConnected().removeISimpleEventListener(onConnectEventListener);
            // Set only after the children are torn down, so isDisposed reports true only once
            // cleanup is complete.
            disposed = true; 
	    }
	    
	}

	@Override
	public Object getAdapter(Class adapterType) {
	    // Both memory block retrieval types share the one lazily created retrieval object; any
	    // other adapter type is handled by the base class.
	    if (adapterType == IMemoryBlockRetrieval.class || 
	        adapterType == DsfMemoryBlockRetrieval.class) 
	    {
	        return getMemoryBlockRetrieval();
	    } else if (adapterType == IRecurringDebugContext.class) {
            return this;
        }
	    
	    return super.getAdapter(adapterType);
	}

	@Override
	@ThreadSafe
	public String getDisplayName() {
		return displayName;
	}
	
	// for internal use
	@Override
	public IDspTask getTask() {
		return task;
	}

	@ThreadSafe
	public IDspUser getUser() {
		return user;
	}
	
	@ThreadSafe
	public MemoryPagesDMData getMemoryPagesDMData(){
	    synchronized (memoryPagesLock) {
            try {
                final ITargetConnection.ConnectionStatus status = getTask().getTargetConnection().getConnectionStatus2();
                
                final boolean connectedOrConnecting = status == ITargetConnection.ConnectionStatus.CONNECTED || 
	                                                  status == ITargetConnection.ConnectionStatus.WAITING_TO_CONNECT; 
                    
                
                if (!connectedOrConnecting)
                {                   
                    refreshMemoryData = true;
                }
                else if (refreshMemoryData)
                {
                    refreshMemoryData = false;
                    memoryPages = null;
                }
            } catch (XPCOMException e) {
                /* The connection status could not be read;
                 * return the cached page information.
                 */
                return memoryPages;
            }
	        
            if (memoryPages == null)
            {
                memoryPages = new MemoryPagesDMData(getUser());
            }
            
	        return memoryPages;
	    }
	}
	
	/**
	 * With no page data, every page counts as hidden.
	 */
	public boolean isMemoryPageHidden(int pageNumber) {
	    MemoryPagesDMData memoryData = getMemoryPagesDMData(); 
	        
	    if (memoryData != null) {
	        return memoryData.isMemoryPageHidden(pageNumber);
	    }
	    return true;	        
	}
	
	public String getMemoryPageName(int pageNumber) {
	    MemoryPagesDMData memoryData = getMemoryPagesDMData(); 
        
        if (memoryData != null) {
            return memoryData.getMemoryPageName(pageNumber);
        }
        return "";
	}
	
	public int getMemoryPageIndex(String name) {
	    // A null or empty name maps to page 0, the same result as when no page data exists.
	    if (name == null || name.length() == 0)
	    {
	    	return 0;
	    }
	    MemoryPagesDMData memoryData = getMemoryPagesDMData(); 
        
        if (memoryData != null) {
            return memoryData.getMemoryPageIndex(name);
        }
        return 0;
	}
	
	/**
	 * Never returns null; an empty array stands for both missing data and an empty name list.
	 */
	public String[] getMemorySpaces() {
		MemoryPagesDMData memoryData = getMemoryPagesDMData(); 
        
        if (memoryData != null) {
        	String[] names = memoryData.getMemoryPageNames();
        	if (names != null && names.length != 0)
        		return names;
        }
        return new String[0];
	}
	
	@ThreadSafe
	public MemoryDMContext getMemoryDMContext(){
	    synchronized (memoryDMContextLock) {
	        if (memoryDMContext == null){
	            memoryDMContext = new MemoryDMContext(this);
	        }
	        return memoryDMContext;
	    }
	}
	
	/**
	 * No lock is taken here; a DebugException from the constructor leaves the field null, so a
	 * later call tries again.
	 */
	public DsfMemoryBlockRetrieval getMemoryBlockRetrieval(){
        try {
            if (memoryBlockTrieval == null) {
                ApplicationDMContext applicationDMContext = DMContexts.getAncestorOfType(this, ApplicationDMContext.class);
                if (applicationDMContext != null && applicationDMContext.launch != null) {
                    DsfSession session = DsfSession.getSession(getSessionId());
                    if (session != null) {
                        memoryBlockTrieval = new CCSMemoryBlockRetrieval("com.ti.ccstudio.debug.debugModel", applicationDMContext.launch.getLaunchConfiguration(), session);
                    }
                }
            }
        } catch (DebugException e) {        
        }
        
        return memoryBlockTrieval;
    }
	
	@ThreadSafe
    public ModulesDMContext getModulesDMContext(){
        synchronized (modulesDMContextLock) {
            if (modulesDMContext == null){
                modulesDMContext = new ModulesDMContext(this);
            }
            return modulesDMContext;
        }
    }

    @ThreadSafe
	public DisassemblyDMContext getDisassemblyDMContext(){
	    synchronized (disassemblyDMContextLock) {
	        if (disassemblyDMContext == null){
	            disassemblyDMContext = new DisassemblyDMContext(this);
	        }
	        return disassemblyDMContext;
	    }
	}
	
    @ThreadSafe
	public StackDMContext getStackDMContext(){
	    synchronized (stackDMContextLock) {
	        if (stackDMContext == null){
	            stackDMContext = new StackDMContext(this);
	        }
	        return stackDMContext;
	    }
	}
	
	@ThreadSafe
	public ICCSExecutionDMContext getExecutionDMContext(){
	    synchronized (executionDMContextLock) {
	        if (executionDMContext == null){
	            if (capableExecutionControl) {
                    executionDMContext = new FullExecutionDMContext(this);
	            } else {
	                executionDMContext = new NonDebugExecutionDMContext(this);
	            }
	        }
	        return executionDMContext;
	    }
	}
	
	@ThreadSafe
    public ICCSFullExecutionDMContext getFullExecutionDMContext(){
	    ICCSExecutionDMContext ctx = getExecutionDMContext();
	    if (ctx instanceof ICCSFullExecutionDMContext) {
	        return (ICCSFullExecutionDMContext)ctx;
	    }
	    return null;
    }
	
	/**
	 * Called from the constructor, so an override runs before any subclass field initializers have
	 * run.
	 */
	protected void initTargetIO() {
	    targetIO = new TargetIO(this);
	}
	
	@ThreadSafe
	public BreakpointManagerDMContext getBreakpointManagerDMContext() {
	    synchronized (bpManagerCtxLock) {
	        if (bpManagerCtx == null) {
	            bpManagerCtx = new BreakpointManagerDMContext(this);
	        }
	        return bpManagerCtx;
	    }
	}
	
    @ThreadSafe
	public SourceLookupDMContext getSourceLookupDMContext() {
	    synchronized (sourceLookupCtxLock) {
	        if (sourceLookupDMCtx == null) {
	            this.sourceLookupDMCtx = new SourceLookupDMContext(this);
	        }
	        return sourceLookupDMCtx;
	    }
	}
	
	@ThreadSafe
    public PropertiesDMContext getPropertiesDMContext() {
        synchronized (propertiesCtxLock) {
            if (propertiesDMCtx == null) {
                this.propertiesDMCtx = new PropertiesDMContext(this);
            }
            return propertiesDMCtx;
        }
    }
	
	/**
	 * 
	 * program loader wrapper functions
	 * 
	 */
	public void loadProgram(final String program, final RequestMonitor rm) {
	  CCSDebugPlugin.debug("DS: load program: " + getId()+":" + program, IDebugFilter.MODULES);
	  ArrayList<String> threadIds = new ArrayList<String>();
      threadIds.add(getId());

      MRUProgramsList.instance().addTop(new MRUProgramsList.SerializedData(program, threadIds));
	  try {
	    task.getSymbolManager().requestFileLoad(program, new IStringEventListener() {
        @Override
        public void onEvent(String error) {
          SyncRequestTracker.getTracker().dec(SyncRequestTracker.RTYPE.loadProgram);
          CCSDebugPlugin.debug("DS: on program loaded :" + error, IDebugFilter.MODULES);
          onStringRequestCompleted(error, rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM);
        }
      });		  
		} catch (XPCOMException e) {
          CCSDebugPlugin.failRequest(rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM, e);  
		}
	}
	
	/**
	 * Both offsets must be non-null. Zero code and data offsets pick the plain symbol load; any
	 * other pair is narrowed with longValue, which keeps only the low 64 bits. The MRU entry
	 * differs from addSymbol's only in its third constructor argument.
	 */
	public void loadSymbol(final String symbol, BigInteger codeOffset, BigInteger dataOffset, final RequestMonitor rm) {
      CCSDebugPlugin.debug("DS: load symbol: " + getId()+":" + symbol+",codeOffest="+codeOffset+",dataOffset="+dataOffset, IDebugFilter.MODULES);
      ArrayList<String> threadIds = new ArrayList<String>();
      threadIds.add(getId());
     
      MRUProgramsList.instance().addTop(new MRUProgramsList.SerializedData(symbol, true, false, codeOffset, dataOffset, threadIds));
      try {
          if (codeOffset.equals(BigInteger.ZERO) && dataOffset.equals(BigInteger.ZERO)){
              task.getSymbolManager().requestSymbolLoad(symbol, new IStringEventListener() {
                @Override
                public void onEvent(String error) {
                  SyncRequestTracker.getTracker().dec(SyncRequestTracker.RTYPE.loadProgram);
                  CCSDebugPlugin.debug("DS: on symbol loaded :" + error, IDebugFilter.MODULES);
                  onStringRequestCompleted(error, rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM);
                }
              });                
          }else{
              task.getSymbolManager().requestSymbolLoadWithOffset(symbol, codeOffset.longValue(), dataOffset.longValue(), new IStringEventListener() {
                @Override
                public void onEvent(String error) {
                  SyncRequestTracker.getTracker().dec(SyncRequestTracker.RTYPE.loadProgram);
                  CCSDebugPlugin.debug("DS: on symbol loaded :" + error, IDebugFilter.MODULES);
                  onStringRequestCompleted(error, rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM);
                }
              });
          }
        } catch (XPCOMException e) {
          CCSDebugPlugin.failRequest(rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM, e);  
        }            
    }
	
    /**
     * Same flow as loadSymbol but asks the symbol manager to add symbols; zero/zero offsets pick
     * the call without offsets.
     */
    public void addSymbol(final String symbol, BigInteger codeOffset, BigInteger dataOffset, final RequestMonitor rm) {
        CCSDebugPlugin.debug("DS: add symbol: " + getId()+":" + symbol+",codeOffest="+codeOffset+",dataOffset="+dataOffset, IDebugFilter.MODULES);
        ArrayList<String> threadIds = new ArrayList<String>();
        threadIds.add(getId());
       
        MRUProgramsList.instance().addTop(new MRUProgramsList.SerializedData(symbol, true, true, codeOffset, dataOffset, threadIds));
        try {
            if (codeOffset.equals(BigInteger.ZERO) && dataOffset.equals(BigInteger.ZERO)){
                task.getSymbolManager().requestSymbolAdd(symbol, new IStringEventListener() {
                  public void onEvent(String error) {
                    SyncRequestTracker.getTracker().dec(SyncRequestTracker.RTYPE.loadProgram);
                    CCSDebugPlugin.debug("DS: on symbol add :" + error, IDebugFilter.MODULES);
                    onStringRequestCompleted(error, rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM);
                  };
                });                
            }else{
                  task.getSymbolManager().requestSymbolAddWithOffset(symbol, codeOffset.longValue(), dataOffset.longValue(), new IStringEventListener() {
                  public void onEvent(String error) {
                    CCSDebugPlugin.debug("DS: on symbol add :" + error, IDebugFilter.MODULES);

                    SyncRequestTracker.getTracker().dec(SyncRequestTracker.RTYPE.loadProgram);
                    onStringRequestCompleted(error, rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM);
                };
              });
            }
          } catch (XPCOMException e) {
            CCSDebugPlugin.failRequest(rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM, e);  
          }        
    }
	
	/**
	 * Reloads the most recent program known to the modules context; with none, rm completes
	 * successfully without loading anything.
	 */
	public void reloadProgram(final RequestMonitor rm) {
	  CCSDebugPlugin.debug("DS: reload program", IDebugFilter.MODULES);
      String mruProgram = getModulesDMContext().getMRUProgram();
      if (mruProgram != null) {
        loadProgram(mruProgram, rm);
      } else {
        rm.done();
      }
	}
	
	/**
	 * Failures reported by the callback use the load-program status id, while a synchronous
	 * XPCOMException fails rm with 10004. The callback decrements the removeSymbols counter.
	 */
	public void removeSymbols(String symbols, final RequestMonitor rm) {
      CCSDebugPlugin.debug("DS: remove symbols", IDebugFilter.MODULES);
      try {
        getTask().getSymbolManager().requestSymbolRemove(symbols, new IStringEventListener() {
          public void onEvent(String error) {
            CCSDebugPlugin.debug("DS: on symbol removed:" + error, IDebugFilter.MODULES);
            SyncRequestTracker.getTracker().dec(SyncRequestTracker.RTYPE.removeSymbols);
            onStringRequestCompleted(error, rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM);
          }
        });
      } catch (XPCOMException e) {
        CCSDebugPlugin.failRequest(rm, 10004, e);
      }
	}
	
	/**
	 * Unloads every symbol file; the callback decrements the removeAllSymbols counter and
	 * completes rm the same way as removeSymbols.
	 */
	public void removeAllSymbols(final RequestMonitor rm) {
      CCSDebugPlugin.debug("DS: remove all symbols", IDebugFilter.MODULES);
      try {
        getTask().getSymbolManager().requestSymbolUnload(new IStringEventListener() {
          public void onEvent(String error) {
            CCSDebugPlugin.debug("DS: on all symbols revmoed:" + error, IDebugFilter.MODULES);
            SyncRequestTracker.getTracker().dec(SyncRequestTracker.RTYPE.removeAllSymbols);
            onStringRequestCompleted(error, rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM);
          }
        });
      } catch (XPCOMException e) {
        CCSDebugPlugin.failRequest(rm, 10004, e);
      }
    }
	
	/**
	 * Records the program in the MRU list like loadProgram and shares its loadProgram counter and
	 * error status id.
	 */
	public void verifyProgram(final String program, final RequestMonitor rm) {
      CCSDebugPlugin.debug("DS: verify program: " + getId()+":" + program, IDebugFilter.MODULES);
      ArrayList<String> threadIds = new ArrayList<String>();
      threadIds.add(getId());

      MRUProgramsList.instance().addTop(new MRUProgramsList.SerializedData(program, threadIds));
      try {
        task.getSymbolManager().requestProgramVerify(program, new IStringEventListener() {
        @Override
        public void onEvent(String error) {
          SyncRequestTracker.getTracker().dec(SyncRequestTracker.RTYPE.loadProgram);
          CCSDebugPlugin.debug("DS: on verify program :" + error, IDebugFilter.MODULES);
          onStringRequestCompleted(error, rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM);
        }
      });          
    } catch (XPCOMException e) {
          CCSDebugPlugin.failRequest(rm, CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM, e);  
    }
  }
    
    /**
     * Completes at once with no work, matching canReloadSymbol, which always returns false.
     */
    public void reloadSymbol(final RequestMonitor rm) {
        rm.done();
    }
    
    /**
     * Looks up the MRU entry for this path and thread id; symbol entries are re-added with their
     * saved offsets, other entries are reloaded as programs, and a missing entry just completes
     * rm.
     */
    public void reloadProgramOrSymbols(String path, final RequestMonitor rm) {
        CCSDebugPlugin.debug("DS: reloadProgramOrSymbols", IDebugFilter.MODULES);
        MRUProgramsList.SerializedData entry = MRUProgramsList.instance().get(path, getId());
        if (entry != null){
            if (entry.isSymbol()){
                addSymbol(path, entry.getCodeOffset(), entry.getDataOffset(), rm);
            }else{
                loadProgram(path, rm);
            }
        }else{
            rm.done();
        }
    }

	/**
	 * Returns null when the symbol lookup throws.
	 */
	public ISymbolInfoList getSymbols(BigInteger startAddr, BigInteger endAddr, int memPage) {
	    try {
	        return getTask().getSymbolManager().getSymbolPackage().lookupSymbols(startAddr, endAddr, memPage);
	    } catch (XPCOMException e) {
	        return null;
	    }
	}

	/**
	 * 
	 * Target control wrapper functions
	 * 
	 */

	public void canConnect(DataRequestMonitor<Boolean> rm) {
	    // True only when the connection can be disconnected and the execution context is neither
	    // connecting nor disconnecting.
	    rm.setData(getTask().getTargetConnection().disconnectCapable() && 
	               !getExecutionDMContext().isDisconnecting() &&
	               !getExecutionDMContext().isConnecting());
	    rm.done();
	}

	public void connect(final RequestMonitor rm) {
	    // A connection that cannot be disconnected is treated as already satisfied: rm completes
	    // successfully without a connect request.
	    if (!getTask().getTargetConnection().disconnectCapable()) {
	        rm.done();
	        return;
	    }
        if (CCSDebugPlugin.DEBUG)
            CCSDebugPlugin.debug("DS: targetConnect " + displayName, IDebugFilter.DEBUG_SERVER);
		getTask().getTargetConnection().targetConnect(new IBooleanEventListener() {
			@Override
			public void onEvent(boolean succeeded) {
				onBooleanRequestCompleted(succeeded, rm, CCSDebugPlugin.STATUS_ID_ERROR_TARGET_CONNECT, "Failed to connect to target " + getId());
			}
		});
	}

	public void runToMain(final RequestMonitor rm) {
		try {
			// A non-empty error string from goMain fails rm with code 10004, as does an exception
			// thrown by the request.
			getUser().goMain(new IStringEventListener() {
				@Override
				public void onEvent(String errorMessage) {
			        CCSDebugPlugin.debug("DS: ongoMain ", IDebugFilter.RUNCONTROL);
					onStringRequestCompleted(errorMessage, rm, 10004);
				}
			});
		} catch (XPCOMException e) {
			CCSDebugPlugin.failRequest(rm, 10004, e);
		}
	}

	public void restoreDebugState(final RequestMonitor rm) {
	    try {
	        // rm is completed in finally, so it completes even if restoreDebugState throws; the
	        // exception still reaches the caller.
	        getTask().getTargetConnection().restoreDebugState();
	    } finally {
	        rm.done();
	    }
		
	}

	public boolean canLoadProgram() {
		try {
			return getTask().getSymbolManager().isProgramLoadAllowed();
		} catch (XPCOMException e) {
			return false;
		}
	}

	/**
	 * We can reload the current program only if we already have one
	 * in the cache.
	 */
	public boolean canReloadProgram() {
		try {
			// Requires both permission to load and a remembered MRU program, the same program
			// reloadProgram would load.
			return canLoadProgram() && getModulesDMContext().getMRUProgram() != null;
		} catch (XPCOMException e) {
			return false;
		}
	}
	
    public boolean canReloadSymbol() {   
        return false;
    }
	
	public boolean canRemoveAllSymbols() {
      // True only when the modules context reports at least one symbol file.
      if (getModulesDMContext().getNumSymbolFiles() > 0) {
        return true;
      }
      return false;
    }

	public boolean canVerifyProgram() {
		try {
			return getTask().getSymbolManager().isProgramVerifyAllowed();
		} catch (XPCOMException e) {
			return false;
		}
	}
	
	private void onStringRequestCompleted(String errorMessage, RequestMonitor rm, int errorCode) {
		// The callbacks signal success with a null or empty string; any other text becomes the
		// failure message on rm, with the given status code.
		if (errorMessage == null || errorMessage.length() <= 0) {
			rm.done();
		} else {
			CCSDebugPlugin.failRequest(rm, errorCode, errorMessage);
		}
	}

	private void onBooleanRequestCompleted(boolean succeeded, RequestMonitor rm, int errorCode, String errorMessage) {
		// A false result fails rm with only the status code.
		if (!succeeded) {
			//TODO Provide more detailed information
			CCSDebugPlugin.failRequest(rm, errorCode);
		} else {
			rm.done();
		}
	}
	
	public CPUWrapper getCPUWrapper() {
		return cpuWrapper;
	}

	public int addrSizeInBits(short page) {
		try {
			// Any exception, not only XPCOMException, is turned into 0 bits.
			return user.addrSizeInBits(page);
		} catch (Exception e) {
			return 0;
		}
	}
	
    public boolean capableExecutionControl() {
        return capableExecutionControl;
    }
	
	public boolean isProfileClockEnabled() {
		return getTask().getProfileClockManager().getClockEnabled();
	}
	
	/**
	 * Stores the enable preference and enables or disables the profile clock.
	 */
	public void setProfileClockEnable(boolean enable) {
		try {
			preferences.putBoolean(getContextID() + "_PROFILE_CLOCK_ENABLE", enable);
	    	preferences.flush();
			getTask().getProfileClockManager().enableClock(enable);
		} catch (Exception e) {
			CCSDebugPlugin.log(e);
		}
	}
	
	/**
	 * Specifies whether the clock should be visible in the UI.
	 * Does NOT alter the underlying enable state of the clock on
	 * chip.
	 *  
	 * @param visible
	 */
	public void setProfileClockVisible(boolean visible) {
		try {
			// Only the stored preference changes; nothing is sent to the task.
			preferences.putBoolean(getContextID() + "_PROFILE_CLOCK_VISIBLE", visible);
	    	preferences.flush();
		} catch (BackingStoreException e) {
			CCSDebugPlugin.log(e);
		}
	}
	
	/**
	 * Returns true if the clock should be visible in the UI, 
	 * false otherwise.  Does not indicate whether the clock on
	 * chip is actually running.
	 */
	public boolean isProfileClockVisible()  {
		// Both the clock must be supported and the stored preference must be true; the default is
		// false.
		if (isCapableProfileClock() && preferences.getBoolean(getContextID() + "_PROFILE_CLOCK_VISIBLE", false)) {
        	return true;
        }
        
        return false;
    }
	
	public boolean isCapableProfileClock() {
	    try {
	    	IProfileClockManager mgr = getTask().getProfileClockManager();
	        // A missing manager or zero clock events means no profile clock support.
	        if (mgr == null || mgr.getNumClockEvents() <= 0) {
	            return false;
	        }
	    } catch (XPCOMException e) {
	        return false;
	    }
	    
	    return true;
	}

    public ThreadDMContext getPhisicalParent() {
        return phisicalParent;
    }
    
    @ThreadSafe
    public OSDebuggingDMContext getOSDebuggingContext() {
        synchronized (osDebuggingDMContextLock) {
            if (osDebuggingDMContext == null) {
            	osDebuggingDMContext = new OSDebuggingDMContext (this);
            }
            return osDebuggingDMContext; 
        }
    }
    
    public boolean isMsp430Emulator() {
    	try {
	  	  // True only when the processor info exists, its family id is 430 and its target type is
	  	  // 0; a null info or XPCOMException gives false.
	  	  IProcessorInfo processorInfo = getTask().getProcessorInfo();
	  	  if (processorInfo == null) return false;
	  	  int targetFamilyId = processorInfo.getTargetFamilyID();
	  	  int targetType = processorInfo.getTargetType();
	  	  if (targetFamilyId != 430 || targetType != 0) {
	  	        return false;
	  	  }
	  	  return true;
    	} catch (XPCOMException e) {
    		return false;
    	}
    }
    
    public boolean isDisableInterruptsWhileStepping() {
    	try {
	        PropertiesDMContext propertiesDMContext = getPropertiesDMContext();
	        if (propertiesDMContext == null) return false;
	  	  	// The property value is returned only for that emulator and only while the property is
	  	  	// enabled; every other case, including an exception, gives false.
	  	  	if (!isMsp430Emulator()) return false;

	  	    boolean isEnabled = propertiesDMContext.isBooleanPropertyEnable("DisableIntWhileSrcStepping");
	        if (!isEnabled) return false;
	        
	  	    return propertiesDMContext.getBooleanProperty("DisableIntWhileSrcStepping");
	  	} catch (XPCOMException e) {
	  		return false;
	  	}
    }
    
    public boolean isDisableInterruptsWhileSteppingEnabled() {
    	try {
	        PropertiesDMContext propertiesDMContext = getPropertiesDMContext();
	        if (propertiesDMContext == null) return false;
	  	  	if (!isMsp430Emulator()) return false;

	  	    // Reports whether the property can be changed, under the same emulator check, not its
	  	    // current value.
	  	    return propertiesDMContext.isBooleanPropertyEnable("DisableIntWhileSrcStepping");
	        
	  	} catch (XPCOMException e) {
	  		return false;
	  	}
    }
    
    public void toggleDisableInterruptsWhileStepping() {
    	try {
	        PropertiesDMContext propertiesDMContext = getPropertiesDMContext();
	        if (propertiesDMContext == null) return;
	  	  	if (!isMsp430Emulator()) return;
	  	    // Flips the stored value only when the emulator check passes and the property is
	  	    // enabled; an XPCOMException leaves it unchanged with no report.
	  	    boolean isEnabled = propertiesDMContext.isBooleanPropertyEnable("DisableIntWhileSrcStepping");
	        if (!isEnabled) return;
	        
		    boolean isChecked = propertiesDMContext.getBooleanProperty("DisableIntWhileSrcStepping");
		    propertiesDMContext.setBooleanProperty("DisableIntWhileSrcStepping", !isChecked);
	  	} catch (XPCOMException e) {
	  	}
    }
    
    public String getContextID()
    {
    	// Same string as the display name; used as the prefix for this thread's preference keys.
    	return getDisplayName();
    }

	public IVurtualDMContainer getDefaultParent() {
		return defaultParent;
	}

	/**
	 * Not set by the constructor, so getDefaultParent returns null until this is called.
	 */
	public void setDefaultParent(IVurtualDMContainer defParent) {
		defaultParent = defParent;
	}
	
	/**
	 * Return the thread task's full name less the package name, which can be 
	 * many characters long.
	 */
	public String getShortDisplayName() {
		String ret = getDisplayName();
		
		// Example: "a/b/CPU" gives "CPU". A name ending in '/' such as "a/b/" is returned whole,
		// since the part after the slash would be empty; a name without '/' is returned unchanged.
		int lastSlashIndex = ret.lastIndexOf('/');
		if (lastSlashIndex >= 0 &&
			lastSlashIndex < ret.length() - 1) {
			ret = ret.substring(lastSlashIndex + 1);
			
		}
		return ret;
	}
}
