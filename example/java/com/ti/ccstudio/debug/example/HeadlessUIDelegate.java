package com.ti.ccstudio.debug.example;

import com.ti.ccstudio.debug.internal.ICCSDebugUIDelegate;
import com.ti.ccstudio.debug.launch.LaunchValidationException;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The host's part of the UI, as the IDE's UI bundle contributes it to
 * com.ti.ccstudio.debug.uiDelegate: runs runnables in the calling thread and prints errors.
 */
public class HeadlessUIDelegate implements ICCSDebugUIDelegate {
	/** Times refreshDisassemblyViews was called; the host prints nothing for it. */
	public static int refreshCount;
	/** The last error opened, "title: message". */
	public static volatile String lastError;

	@Override
	public void executeWithProgressDialog(String name, String desc, long timeout, boolean canCancel,
			ISafeRunnableWithProgress runner) {
		try {
			runner.safeRun(new NullProgressMonitor());
		} catch (Exception e) {
			System.err.println(name + ": " + e);
		}
	}

	@Override
	public void refreshDisassemblyViews() {
		refreshCount++;
	}

	@Override
	public boolean promptLaunchFailed(LaunchValidationException e, boolean allowRetry) {
		System.err.println("Launch failed: " + e.getMessage());
		return true;
	}

	@Override
	public void openError(String title, String message) {
		lastError = title + ": " + message;
		System.err.println(lastError);
	}

	@Override
	public Boolean getBuildBeforeLoad() {
		return null;
	}
}
