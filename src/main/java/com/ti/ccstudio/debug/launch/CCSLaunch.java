package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.CCSDebugMessages;
import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.IDebugFilter;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.events.AppTerminatedEvent;
import com.ti.ccstudio.debug.service.events.DSAppDeconfiguredEvent;
import com.ti.ccstudio.debug.sourcelookup.CCSDsfSourceLookupDirector;
import com.ti.debug.engine.IApplication;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.cdt.debug.core.model.provisional.IRecurringDebugContext;
import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.model.DsfLaunch;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.ITerminate;

/**
 * DSF launch for the debugger.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class CCSLaunch extends DsfLaunch implements ITerminate {

	/**
	 * Object to synchronize on for the canLaunch flag. It is notified
	 * when launching is allowed again.
	 */
    public static Object canLaunchNotifier = new Object();
	
    /** The single executor that orders all DSF requests for this launch. */
    private final DefaultDsfExecutor fExecutor;

    /** The session in which this launch is accessible. */
    private final DsfSession fSession;
	
	// Set when the service init sequence completes, or when init is skipped because shutdown
	// already ran. isInitialized needs both this flag and fInitialzedDebugger.
	private boolean fInitializedServeces = false;
	
	// Set only by setInitialzedDebugger, which also lowers the static pending count.
	private boolean fInitialzedDebugger = false;

    /**
     * Flag indicating that the launch was shut down.  The fShutDown flag should be
     * checked and set only by using the synchronized block. 
     */
    private boolean fShutDown = false;
    
    // Null until setApplicationDMContext is called. getAdapter and doShutdown reach the threads
    // through it.
    private ApplicationDMContext applicationDMContext = null;
    
    @ConfinedToDsfExecutor("getSession().getExector()")
    private ServicesInitSequence fInitSequence = null;

    /** List of services that should be shut down when the launch terminates.*/
    private ArrayList<Class<?>> toShutdown = null;
    
    private String targetConfigFile;
    
    private CPUWrapper[] cpuWrappers;
    

    
    // Chooses how matchesCPUorISAName compares ids.
    private boolean cpusSynched;
    // Static, so it is shared by all launches.
    private static Exception mrlsException;
    // Only programPath is ever assigned, and only in run mode at construction. The other fields
    // keep their initial values.
    public class FlashProperties{
    	private String programPath = null;
		private String autoRunToLabel = "";
		private Boolean enabledBreakpoints = false;
		
		private FlashProperties(String programPath){
			this.programPath = programPath;
		}
		
		private void setProgramPath(String programPath){
			this.programPath = programPath;
		}
		
		public String getProgramPath(){
			return programPath;
		}
		
		public String getAutoRunToLabel(){
			return autoRunToLabel;
		}
		
		public Boolean getEnabledBreakpoints(){
			
			return enabledBreakpoints;
		}
    }
    private FlashProperties flashProps = new FlashProperties(null);
    
	/**
	 * Constructor.
	 */
	public CCSLaunch(ILaunchConfiguration launchConfiguration, String mode,
			ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
		CCSLaunchConfig ccsLaunchConfig = new CCSLaunchConfig(launchConfiguration);
		targetConfigFile = ccsLaunchConfig.getTargetConfigFile();
		// The core thread is started ahead of time, and the session is bound to this executor.
		// sMRUCCSSession records the newest session so endRecentlyCreatedDsfSession can end it.
		DefaultDsfExecutor dsfExecutor = new DefaultDsfExecutor("com.ti.ccstudio.debug.debugModel");
		dsfExecutor.prestartCoreThread();
		fExecutor = dsfExecutor;
		fSession = DsfSession.startSession(fExecutor, "com.ti.ccstudio.debug.debugModel");
		sMRUCCSSession = fSession;
		cpuWrappers = CPUWrapper.newCPUWrappers(ccsLaunchConfig.getTargetConfigFile(),true);
		cpusSynched = ccsLaunchConfig.getCPUsSynched();
		// flashProgramPath is read once here, so setFlashProgramPath affects only launches created
		// after it is called.
		if(mode.equals("run")){
			flashProps.setProgramPath(flashProgramPath);
		}
	}

	/**
	 * Returns the DSF session for this launch.
	 *
	 * @return the session
	 */
	public DsfSession getSession() {
        return fSession;
    }

    /**
     * Evaluate if debugger services have been correctly initialized.
     *
     * @return true, if Debugger services have been correctly initialized.
     */
    public synchronized boolean isInitialized() {
        if (fInitializedServeces && fInitialzedDebugger) return true;
        else return false;
    }
    
    /**
     * Returns whether this element has been shutdown.  Once an element is shutdown,
     * it cannot be reset.
     * 
     * @return boolean
     */
    public synchronized boolean isShutDown() {
    	return fShutDown;
    }
    
    /**
     * @return Returns <code>true</code> if this launch does have non-shutdown session and is fully initialized
     */
    public boolean canTerminate() {
        if (isInitialized() && !isShutDown()) return true;
        else					              return false;
    }

    /**
     * @see org.eclipse.debug.core.model.ITerminate#isTerminated()
     */
    @Override
	public boolean isTerminated() {
        return isShutDown();	//Once it is shutdown it is terminated
    }
    
    // Polls every 100 ms, and allowLaunching's notify can wake it sooner. It returns once
    // getCanLaunch is true, or at an interrupt, whose flag is set again.
    private void waitUntilLaunchTermainted(){
    	while(!getCanLaunch()){
    		try {
    			synchronized(canLaunchNotifier){
    				canLaunchNotifier.wait(100);
    			}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
    	}
    }
    public void terminate() throws DebugException {
    	
        CCSDebugPlugin.debug("CCSLaunch.terminate(E)", IDebugFilter.APPLICATION);
        
        DsfSession session = getSession();
        if (session != null) {
            DsfExecutor executor = session.getExecutor();
            if (executor != null) {
                executor.execute(new DsfRunnable() {
                    @Override
                    public void run() {
                    	// Rechecked on the executor because shutdown may have run between posting
                    	// and running.
                    	if (isShutDown() == true)
                    		return;

                    	DsfServicesTracker tracker = new DsfServicesTracker(CCSDebugPlugin.getBundleContext(), session.getId());
                    	ApplicationService applicationService = tracker.getService(ApplicationService.class);
                    	if (applicationService != null) {
                            // Deconfigure is dispatched before terminate. AppTerminatedEvent
                            // reaches DsfEventHandler, which starts shutdownServices. Without an
                            // application service, launching is re-enabled directly and the newest
                            // session is ended.
                            session.dispatchEvent(new DSAppDeconfiguredEvent(applicationService.getApplcationDMContext()), null);
                    		session.dispatchEvent(new AppTerminatedEvent(applicationService.getApplcationDMContext()), null);
                    	}
                    	else{
                    		CCSLaunch.allowLaunching(true);
                    	}
                    	tracker.dispose();
                    }
                });
            }
        }
        
        // Blocks until launching is allowed again. Called on the session executor, it would hold
        // that single thread while the runnable above waits to run.
        waitUntilLaunchTermainted();
    }

    /**
     * Initialize DSF services. This is called by 
     * ServicesLaunchSequence when it starts to initialize this launch. 
     */
    @ConfinedToDsfExecutor("getSession().getExecutor()")
    public void initializeServices(final RequestMonitor rm, IProgressMonitor pm) {
        assert fExecutor.isInExecutorThread();
        synchronized (this) {
            // If shutdownServices already ran, init marks itself done and starts no sequence.
            if (fShutDown) {
            	fInitializedServeces = true;
                return;
            }
        }

        // We want to receive service event related to our session
        fSession.addServiceEventListener(dsfEventHandler, null);
        
        // Create the service initialization sequence
        fInitSequence = new ServicesInitSequence(fSession, this, pm, new RequestMonitor(ImmediateExecutor.getInstance(), rm) {
        	
        	@Override
            protected void handleCompleted() {
        		// The service list to stop is taken from the sequence before it is dropped. If
        		// shutdown was requested during init, rm is completed by doShutdown instead of
        		// here.
        		boolean doShutdown = false;
                synchronized (this) {
                	fInitializedServeces = true;
                    toShutdown = (fInitSequence != null) ? fInitSequence.toShutdown : null;
                    fInitSequence = null;

                    if (fShutDown) {
                    	doShutdown = true;
                    }
                }

                if( doShutdown ) {
                	doShutdown(rm);
                } else {
                	// Only error severity is passed on; warnings and cancellation leave rm
                	// successful.
                	if( getStatus().getSeverity() == IStatus.ERROR ) {
                		rm.setStatus( getStatus() );
                	}
                	rm.done();
                }
                fireChanged();
            }
        	
        });
        
        getSession().getExecutor().execute(fInitSequence);
    }

    /**
     * Shutdown services and any other element of the launch.
     * If initialization is in progress, it will be cancelled (but the sequence might take some
     * time to complete).
     * 
     * @param rm
     */
    @ConfinedToDsfExecutor("getSession().getExecutor()")
    public void shutdownServices(final RequestMonitor rm) {
    	boolean doShutdown = false;
        synchronized (this) {
            if (!fInitializedServeces && fInitSequence != null) {
                // If initialization is in progress, cancel it. If it completes anyway,
                // the fShutDown flag makes it run the shutdown logic afterwards.
                fInitSequence.cancel(false);
            } 
            else{
            	// Shutdown runs at most once, and only after init finished. Otherwise rm just
            	// completes.
            	doShutdown = !fShutDown && fInitializedServeces;
            }
            // Set on every path, so later calls and a late-finishing init sequence see it.
            fShutDown = true;
        }	
        
        if( doShutdown) {
        	doShutdown(rm);
        } else {
        	rm.done();
        }
    }
    
    
    @ConfinedToDsfExecutor("getSession().getExecutor()")
    private void doShutdown( final RequestMonitor rm ) {
    	ServicesShutdownSequence seq = new ServicesShutdownSequence(fSession, toShutdown, 
                new RequestMonitor(fExecutor, rm) {
        	
            @Override
            protected void handleCompleted() {
                // Completion order: stop listening, log failure, end the session, save memory
                // blocks per thread, fire terminate, then drop the service list. The shutdown
                // status reaches rm even on failure.
                fSession.removeServiceEventListener(dsfEventHandler);
                if (!isSuccess()) {
                    CCSDebugPlugin.log(
                        new IStatus[] { getStatus() }, CCSDebugMessages.LaunchDelegate_error_serverShutdown);
                }
                endSessionSafe(fSession);
                
                if(applicationDMContext != null){
                	ThreadDMContext[] threads = applicationDMContext.getThreads();
                	if(threads != null){
		                for(ThreadDMContext threadDM : threads){
		                	DsfMemoryBlockRetrieval memRetrieval = (DsfMemoryBlockRetrieval) threadDM.getAdapter(DsfMemoryBlockRetrieval.class);
		                	if(memRetrieval != null){
		                		memRetrieval.saveMemoryBlocks();
		                		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(memRetrieval, DebugEvent.TERMINATE) });
		                	}
		                }
                	}
                }

                fireTerminate();
                
                if( toShutdown != null ) {
                	toShutdown.clear();
                }
                toShutdown = null;
                
                rm.setStatus(getStatus());
                rm.done();
            }
        
        });
        fExecutor.execute(seq);
    }
    
    /**
     * Shutdown DSF services when running application terminates.
     */
    public class DsfEventHandler {
    	@DsfServiceEventHandler
        public void eventDispatched(AppTerminatedEvent e) {
            // The request monitor has no parent, so the outcome of this shutdown is not reported.
            shutdownServices(new RequestMonitor(ImmediateExecutor.getInstance(), null));
        }
    }

    DsfEventHandler dsfEventHandler = new DsfEventHandler();
    
    
     /**
     * Returns the adapter for the given type. Memory block retrieval and
     * recurring debug context adapters are taken from the only visible thread
     * of the application when the superclass provides none.
     * 
     * @return the adapter for the given type, or null. 
     */
    @Override
	public Object getAdapter( Class adapterType ) {
    	
    	// Loads adapter factories for this type before the superclass lookup.
    	Platform.getAdapterManager().loadAdapter( this, adapterType.getName() );
    	
        Object adapter = super.getAdapter( adapterType );
        
        // Memory retrieval falls back to the only visible thread just when the superclass returned
        // null. A recurring-context adapter from that thread replaces whatever the superclass
        // returned.
        if ( adapter == null &&  
         	 (adapterType == IMemoryBlockRetrieval.class || 
         	  adapterType == DsfMemoryBlockRetrieval.class) ) {
        	
        	if( applicationDMContext != null ) {
        		ThreadDMContext tdmc = applicationDMContext.getTheOnlyVisibleThread(); 
        		if( tdmc != null ) {
        			adapter = tdmc.getMemoryBlockRetrieval();
        		}
        	}
        }
        
        else if ( adapterType == IRecurringDebugContext.class ) {
        	if( applicationDMContext != null ) {
        		ThreadDMContext tdmc = applicationDMContext.getTheOnlyVisibleThread();
        		if( tdmc != null ) {
        			adapter = tdmc.getAdapter( adapterType );
        		}
        	}
        }

        
        return adapter;
    }
    
    public String getTargetConfigFile(){
    	return targetConfigFile;
    }
    
    @Override
	public CCSDsfSourceLookupDirector getSourceLocator(){
    	return (CCSDsfSourceLookupDirector) super.getSourceLocator();
    }
    
    public ApplicationDMContext getApplicationDMContext(){
    	return applicationDMContext;
    }
    
    public void setApplicationDMContext(ApplicationDMContext context){
    	applicationDMContext = context;
    }
    
    public void failToInitialze(){
        try {
        	terminate();
        	fireChanged();
        } catch (DebugException e) {
            e.printStackTrace();
        }
    }
	@Override
	public void launchRemoved(ILaunch launch) {
		// Removing a CCSLaunch that is not yet initialized does not allow launching. The superclass
		// is told only when it is this launch; the executor stays up, as the failed launch's
		// shutdown may still be running on it.
		if( launch instanceof CCSLaunch ) {
			CCSLaunch ccsLaunch = (CCSLaunch)launch;
			//  If it is a pending launch
			if(!ccsLaunch.isInitialized()){
				if(this.equals(launch)){
					super.launchRemoved(launch);
				}
				return;
			}
		}
		// This launch is being removed, so its executor is no longer needed
		if(this.equals(launch)){
			fExecutor.shutdown();	
		}
		
		super.launchRemoved(launch);
		
		
		// Launching is re-enabled, and the newest session ended, only for a removed launch that is
		// not terminated and whose class name lacks "Pending".
		if(!launch.isTerminated() && !(launch.getClass().toString().contains("Pending"))) {
			allowLaunching(true);
		}
		
	}
	
	public synchronized static boolean getCanLaunch(){
		return !launchInProgress;
	}
	
	public synchronized static void allowLaunching(){
		CCSLaunch.allowLaunching(false);
	}
	
	public synchronized static void endRecentlyCreatedDsfSession(){
		endSessionSafe(sMRUCCSSession);
	}
	
	// Listeners run while the class lock is held. notify wakes one waiter; others see the change
	// at their next poll.
	public synchronized static void allowLaunching( boolean removeRecentlyCreatedDsfSession ) {
		if (removeRecentlyCreatedDsfSession == true) {
			endRecentlyCreatedDsfSession();
		} 
		
		launchInProgress = false;
		
		for( ILaunchInProgressListener l : lipListeners ) {
			l.onChanged(launchInProgress);
		}
		
		synchronized(canLaunchNotifier){
			canLaunchNotifier.notify();
		}
	}
	
	private static DsfSession sMRUCCSSession;
	// Ends only a session still registered whose executor is running. Clears sMRUCCSSession if it
	// is this session, and prints rather than rethrows any exception.
	private static void endSessionSafe(DsfSession dsfSession){
		if( dsfSession == null ) return;
		
		if(DsfSession.getSession(dsfSession.getId()) == null ) return;
		
		if( sMRUCCSSession == dsfSession ) {
			sMRUCCSSession = null;
		}
		
		try{
			// In case the executor is already shut down
			if(dsfSession.getExecutor() != null){		
				if(!dsfSession.getExecutor().isShutdown()){
					DsfSession.endSession(dsfSession);
				}
			}
		}
		catch(Exception e){
			System.out.println(e);
		}
	}
	
	// Returns true only if no launch was in progress. Listeners are told even when it was already
	// blocked.
	public synchronized static boolean blockLaunching(){

		boolean firstInQueue = (launchInProgress == false);
		launchInProgress = true;
		for( ILaunchInProgressListener l : lipListeners ) {
			l.onChanged(launchInProgress);
		}
		return firstInQueue;
		
	}
	
	
	private static boolean launchInProgress = false;
	
	private static HashSet<ILaunchInProgressListener> lipListeners = new HashSet<ILaunchInProgressListener>();
	public static void addLaunchInProgressChangeListener(ILaunchInProgressListener listener){
		lipListeners.add(listener);
	}
	public static void removeLaunchInProgressChangeListener(ILaunchInProgressListener listener){
		lipListeners.remove(listener);
	}
	
	public interface ILaunchInProgressListener{
		void onChanged(boolean launchInProgress);
		void onAppCreated(IApplication app);
		void onAppAboutToBeDeconfigured(IApplication app);
	}
	
	public void setInitialzedDebugger(){
		CCSDebugPlugin.debug("CCSLaunch.setInitialzedDebugger()", IDebugFilter.DEBUG_SERVER);
		fInitialzedDebugger = true;
		DSPendingDec();
	}

	public synchronized static void DSPendingInc(){
		DSPending++;
	}
	// Never goes below zero, so extra decrements are absorbed.
	public synchronized static void DSPendingDec(){
		if(DSPending > 0){
			DSPending--;
		}
	}
	public synchronized static boolean hasDSPending(){
		return (DSPending != 0);
	}
	private static int DSPending = 0;
	
	public CPUWrapper[] getCPUWrappers(){

		return cpuWrappers;
	}
	// Unsynched CPUs compare ids directly. Synched CPUs need a wrapper whose full path is threadId
	// and whose ISA is configId.
	public boolean matchesCPUorISAName( final String configId, final String threadId ) {
    	boolean matches = false;

		if( !cpusSynched ){
			matches = configId.equals( threadId ) || configId.equals( threadId );
		}
		else {
			for(CPUWrapper cpuWrapper : getCPUWrappers()){
				if( threadId.equals(cpuWrapper.getFullPath())){ 
					if(cpuWrapper.getISA().equals(configId) ){
						matches= true;
					}
				}
			}
		}
		
		return matches;
    }
	
	public String getName(){
		ILaunchConfiguration config = getLaunchConfiguration();
		if(config != null){
			return config.getName();
		}
		else{
			return "<Unknown>";
		}
	}
	
	private static String flashProgramPath = null;
	public static void setFlashProgramPath(String path){
		flashProgramPath = path;
	}
	
	public FlashProperties getFlashProperties(){
    	return flashProps;
    }
	// Returns the first non-terminated CCSLaunch in launch manager order, or null.
	public static CCSLaunch getActiveCCSLaunch(){
	    ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
	    ILaunch [] launches = lm.getLaunches();
	    for(ILaunch l : launches){
	        if(l instanceof CCSLaunch){
	            if(!l.isTerminated()){
	                return (CCSLaunch)l;
	            }
	        }   
	    }
	    return null;
	}
	public static void setMRLaunchScriptException(Exception e){
		mrlsException = e;
	}
	public static Exception getMRLaunchScriptException(){
		return mrlsException;
	}
	public static void fireOnAppCreated(IApplication app){
		for( ILaunchInProgressListener l : lipListeners ) {
			l.onAppCreated(app);
		}
	}
	public static void fireOnAppAboutToBeDestoyed(IApplication app){
		for( ILaunchInProgressListener l : lipListeners ) {
			l.onAppAboutToBeDeconfigured(app);
		}
	}
}
