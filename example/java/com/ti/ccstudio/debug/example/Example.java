package com.ti.ccstudio.debug.example;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;

/** Plays the host's part: boots the platform with the plug-in and shows what it registered. */
public final class Example {
	private Example() {
	}

	public static void main(String[] args) throws Exception {
		Host.boot();
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.ti.ccstudio.debug.launchType.device.debugging");
		System.out.println("Launch configuration type: " + type.getIdentifier() + " (" + type.getName() + ")");
		Host.shutdown();
	}
}
