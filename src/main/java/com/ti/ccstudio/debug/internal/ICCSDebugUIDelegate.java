package com.ti.ccstudio.debug.internal;

import com.ti.ccstudio.debug.launch.LaunchValidationException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Abstraction to get UI stuff from the plug-in without having to tie too 
 * much to UI elements.
 * 
 */
public interface ICCSDebugUIDelegate {

    /**
     * Execute the runnable with a progress dialog, so the user is informed of the 
     * lengthy process. If the user dialogs are not available, then just run the
     * process in the current thread.
     * 
     * @param name The name of the operation taking place
     * @param desc An optional description
     * @param timeout the timeout for the operation. If length, then 0
     * @param canCancel allow canceling
     * @param runner Implement and execute the runner.
     */
    void executeWithProgressDialog(String name, String desc, long timeout, boolean canCancel, ISafeRunnableWithProgress runner);

    
    /**
     * Callers reach this interface through CCSDebugPlugin.getDebugUIDelegate(). That method
     * returns null when no uiDelegate extension is installed or its class cannot be created, so
     * every method here is optional to the caller.
     */
    void refreshDisassemblyViews();
    
    /**
     * Prompt the user that the launch failed on the UI thread in some
     * fashion (ie modal vs a popup).
     * 
     * @param e The exception describing why the launch failed.
     * @param allowRetry Allows the user to retry the launch until the cancel button is pressed
     * @return true if the launch is aborted, false in any error condition which would result in the launch
     * being retried.
     */
    boolean promptLaunchFailed(LaunchValidationException e, boolean allowRetry);
    
    /**
     * Unlike promptLaunchFailed, this returns nothing, so the caller cannot learn how the user
     * responded.
     */
    void openError(String title, String message);
    
    /**
     * 
     * @return null is unknown, otherwise true if user wants build before load
     */
    Boolean getBuildBeforeLoad();
    
    /**
     *  Runnable which may throw an Exception
     */
    public interface ISafeRunnable {
        
        /**
         * 
         * Run the runnable.
         * 
         * @throws Exception
         */
        public void safeRun() throws Exception;

    }

    /**
     *  Runnable with progress monitor which may throw an Exception
     */
    public interface ISafeRunnableWithProgress {
        
        /**
         * 
         * Run the runnable.
         * 
         * @throws Exception
         */
        public void safeRun(IProgressMonitor cancelMonitor) throws Exception;

    }
}
