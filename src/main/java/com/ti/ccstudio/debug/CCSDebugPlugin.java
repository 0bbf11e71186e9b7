package com.ti.ccstudio.debug;

import com.ti.ccstudio.core.BaseCCSPlugin;
import com.ti.ccstudio.debug.internal.ICCSDebugUIDelegate;
import com.ti.ccstudio.debug.launch.CCSLaunch;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.osgi.framework.BundleContext;

/**
 * The CCS Debug plugin.
 */

// tbd - refactor into logging and debug interfaces)
public class CCSDebugPlugin extends BaseCCSPlugin {
	/** PLUGIN_ID */ 
	public static final String PLUGIN_ID = "com.ti.ccstudio.debug"; // tbd - make package private?
	
	/** ID_CCS_DEBUG_MODEL */
	public static final String ID_CCS_DEBUG_MODEL = "com.ti.ccstudio.debug.debugModel"; // tbd - make package private?
	
	/** STATUS_ID_ERROR_LAUNCHING */
	public static final int STATUS_ID_ERROR_LAUNCHING = 20001;
	/** STATUS_ID_ERROR_TARGET_CONNECT */
	public static final int STATUS_ID_ERROR_TARGET_CONNECT = 20002;
	/** STATUS_ID_ERROR_LOAD_PROGRAM */
	public static final int STATUS_ID_ERROR_LOAD_PROGRAM = 20003;
	
	/** PERFORMANCE_TRACE
	 * 
	 * Set to true to validate CCS Advanced performance
	 * by printing out elapsed time stamps for various operations.
	 * Run CCS in debug/trace mode, and look for com.ti.ccstudio.debug 
	 * trace entries.
	 */
	public static boolean PERFORMANCE_TRACE = false;
	
	
	/** <code>DEBUG</code>
	 * 
	 *  <code>true</code> if CCS plugin is in debug mode
	 */
	public static boolean DEBUG = false;
	/**
	 * One flag per IDebugFilter constant, indexed by ordinal(). Reordering or adding constants
	 * changes which option each slot holds.
	 */
	public static boolean[] debugComponent = new boolean[IDebugFilter.values().length];
	
	/** <code>this</code>
	 * 
	 * :TODO: Replace with better code.
	 */
	private static CCSDebugPlugin fgPlugin;
	
	
	/*
	 * Store the per-session Debug Adapter
	 */
	private CCSDsfSessions ccsDsfSEssions;
	

	//---------[BundleActivator]--------------------------------------------------------------
	protected void singletonInit() {
		fgPlugin = this;
	}
	
	protected void singletonDispose() {
		fgPlugin = null;
	}
	
	protected void doStart(BundleContext context) throws Exception {
		// Options are read once at start, and only the exact string "true" turns a flag on.
		DEBUG							= "true".equals(Platform.getDebugOption(PLUGIN_ID + "/debug")); //$NON-NLS-1$
		PERFORMANCE_TRACE				= "true".equals(Platform.getDebugOption("com.ti.ccstudio.debug/debug/performance_trace")); //$NON-NLS-1$
		
		//Load debug component filters
		for(int i=0; i<debugComponent.length; i++){
			// The option key is the lowercased toString() of the constant. If that is the constant
			// name, PERFORMANCE_TRACE reads com.ti.ccstudio.debug/debug/performance_trace, the
			// same option that sets PERFORMANCE_TRACE above.
			String key = IDebugFilter.values()[i].toString().toLowerCase();
			debugComponent[i] = "true".equals(Platform.getDebugOption(PLUGIN_ID + "/debug/" + key));
		}
		
		ccsDsfSEssions = CCSDsfSessions.instance();
	}
	protected void doStop(BundleContext context) throws Exception {
		// Blocks until each running CCSLaunch has shut down its services.
		shutdownActiveLaunches();
	}
	
	public static CCSDebugPlugin getDefault() {
		return fgPlugin;
	}
	public static BundleContext getBundleContext() {
		// Null before the bundle starts and after it is disposed.
		return fgPlugin == null ? null : fgPlugin.getBundle().getBundleContext();
	}

	
	/**
	 * Shutdown any active CCS debugger launches, assuming they are still running.
	 */
	public void shutdownActiveLaunches() {
		ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		for (final ILaunch launch : launches) {
			if (launch instanceof CCSLaunch && !((CCSLaunch)launch).isShutDown()) { // this will (and should) probably always be true at this point.
				final CCSLaunch ccsLaunch = (CCSLaunch) launch;
				// shutdownServices must run on the session's executor thread. The Query carries it
				// there and lets this thread wait for the result.
				Query<Object> launchShutdownQuery = new Query<Object>() {
					@Override
					protected void execute(DataRequestMonitor<Object> rm) {
						ccsLaunch.shutdownServices(rm);
					}
				};
				try {
					// A rejected execution skips only this launch; later ones are still shut down.
					ccsLaunch.getSession().getExecutor().execute(launchShutdownQuery);
				} catch (RejectedExecutionException e) { 
					// ignore, this shouldn't happen unless a debug session is currently being shutdown.
					continue;
				}
				try {
					// Blocks the calling thread until shutdownServices completes its request
					// monitor, so launches are shut down one at a time.
					launchShutdownQuery.get();
				} catch (InterruptedException e) {
					// The flag is set again, so the waits for later launches return at once.
					Thread.currentThread().interrupt();
					log("InterruptedException while shutting down CCS debugger launch " + ccsLaunch, e);
				} catch (ExecutionException e) {
					log("Exception while shutting down CCS debugger launch " + ccsLaunch, e.getCause());
				}
			}
		}
	}
	
	
	
	/** <code>createCoreException</code>
	 * 
	 * Creates a new CoreException <b>if</b> e is not already a Core Exception.
	 * 
	 * This is a "best practice" method, very typically used in a catch block
	 * similar to: <pre>
	 *   catch (Exception e) {
	 *     throw CCSDebugPlugin.createCoreException(IStatus.ERROR, CCSDebugPlugin.STATUS_ID_ERROR_LAUNCHING,"Error Launching CCS Debug", e);
	 *   }
	 * </pre>
	 * 
	 * @param sev	- Severity of created exception
	 * @param code	- CCSDebugPlugin.CONST status code
	 * @param msg	- The message string, known as a purpose tag (i.e. what method/etc. was running when exception was thrown).
	 * @param e		- The already thrown exception.
	 * @return		- CoreException
	 */
	public static CoreException createCoreException(int sev, int code, String msg, Throwable e) {
		// An existing CoreException is returned unchanged, and sev, code and msg are then ignored.
		if (e instanceof CoreException) {
			return (CoreException) e;
		}
		// msg becomes argument {0} of the DebugPlugin_internalError pattern.
		msg =  MessageFormat.format(CCSDebugMessages.DebugPlugin_internalError, new String[] { msg });
		return new CoreException(createStatus(sev, code, msg, e));
		
	}
	/** <code>createCoreException</code>
	 * 
	 * Creates a CoreException, passing along the specified msg.
	 *  
	 * @param sev	- Severity of created exception
	 * @param code	- CCSDebugPlugin.CONST status code - see particular CONST.
	 * @param msg	- The message string to use.
	 * @return		- CoreException
	 */
	public static CoreException createCoreException(int sev, int code, String msg) {
		return new CoreException(createStatus(sev, code, msg, null));
	}
	
	public static IStatus findCCSStatus(IStatus s) {
		if (s == null) {
			return null;
		}

		// Searches depth-first: the status itself, then each child in order. The first status from
		// this plugin wins, or null if there is none.
		if (s.getPlugin().equals(PLUGIN_ID)) {
			return s;
		}
		for (IStatus cs : s.getChildren()) {
			IStatus s2 = findCCSStatus(cs);
			if (s2 != null) return s2;
		}
		return null;
	}
	
	public static IStatus createStatus(int sev, int code, String msg, Throwable e) {
		// Requires a started plugin. getDefault() is null before singletonInit and after
		// singletonDispose, and every static helper below goes through it.
		return getDefault().doCreateStatus(sev, code, msg, e);
	}
	
	public static void log(IStatus status) {
		getDefault().doLog(status);
	}

	public static void log(Throwable t) {
		getDefault().doLog(t);
	}

	public static void log(String message, Throwable t) {
		getDefault().doLog(message, t);
	}

	public static void log(IStatus[] status, String message) {
		// MultiStatus takes its severity from its most severe child, so OK is only the starting
		// value.
		log(new MultiStatus(PLUGIN_ID, IStatus.OK, status, message, null));
	}
	public static void log(String msg) {
		// Null or empty messages are dropped. Others are logged at ERROR with code 0.
		if (msg != null && msg.length() > 0)
			log(createStatus(IStatus.ERROR, 0, msg, null));
	}
	
	public static void logInfo(String msg) {
		if (msg != null && msg.length() > 0)
			log(createStatus(IStatus.INFO, 0, msg, null));
	}
	/** <code>failRequest</code>
	 * 
	 * A convenience method to package exception and issue failure.
	 * 
	 * <pre>
	 * e.g.
	 *	  catch (IOException ex) {
	 *			rm.setStatus( createStatus(IStatus.ERROR, CDS_STATUS_cant_read_file, "什么都没有!", e) );
	 * 			rm.done();
	 *	   }
	 * </pre>
	 *  
	 * @param rm	
	 */
	public static void failRequest(RequestMonitor rm, int status) {
		failRequest(rm, status, null, null);
	}
	public static void failRequest(RequestMonitor rm, int status, String propPrompt) {
		failRequest(rm, status, propPrompt, null);
	}
	public static void failRequest(RequestMonitor rm, int status, String propPrompt, Throwable e) {
		// The status must be set before done(), because done() notifies the waiting side, which
		// then reads it.
		rm.setStatus( createStatus(IStatus.ERROR, status, propPrompt, e) );
		rm.done();
	}
	public static void failRequest(RequestMonitor rm, int status, Exception e) {
		rm.setStatus( createStatus(IStatus.ERROR, status, e.getMessage(), e) );
		rm.done();
	}
	
	private static void printMessage(String debugString, IDebugFilter filterType, boolean error){
		if(DEBUG)
		{
			// With both prefixes, output reads "<filter>: E: (<millis>) text".
			debugString = "("+Calendar.getInstance().getTimeInMillis()+") "+debugString;
			PrintStream stream = System.out;
			
			if(error)
				debugString = "E: " + debugString;
			
			//Filter debug based on component
			int index = filterType.ordinal();
			// Printed only when DEBUG and this component's flag are both on.
			if(debugComponent[index])
				stream.println(filterType.toString() + ": " + debugString);
		
		}
	}
	public static void debug(String debugString, IDebugFilter type){
		printMessage(debugString, type, false);
	}
	
	public static void debug(Throwable t, IDebugFilter type){
		//Filter debug based on component
		debug(t.getMessage(), type);
	}
	
	public static void error(Throwable t, IDebugFilter type){
		error(t.getMessage(), type);
	}
	
	public static void error(String debugString, IDebugFilter type){
		printMessage(debugString, type, true);
	}

	/**
	 * Optional UI delegate, created lazily from the uiDelegate extension point.
	 */
	private ICCSDebugUIDelegate uiDelegate;
	
	/**
	 * Get an OPTIONAL UI delegate for interacting with UI.
	 * @return A UI delegate implementation, if available.
	 */
	public ICCSDebugUIDelegate getDebugUIDelegate() {
		// Until a delegate is created, the lookup repeats on every call, because a missing
		// extension or a failed creation leaves the field null. Only the first extension and its
		// first element are used.
		if (uiDelegate == null) {
			IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(
					"com.ti.ccstudio.debug.uiDelegate");
			IExtension[] es = ep.getExtensions();
			if (es.length>0) {
				IExtension e = es[0];
				IConfigurationElement[] ces = e.getConfigurationElements(); 
				if (ces.length>0) {
					IConfigurationElement c = ces[0];
					try {
						// Instantiates the class named by the element's "class" attribute.
						uiDelegate = (ICCSDebugUIDelegate) c.createExecutableExtension("class");
					} catch (CoreException cx) {
						log(cx);
					}
				}
			}
		}
		return uiDelegate;
	}

}
