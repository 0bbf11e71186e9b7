/* Stand-in for the cloud agent's Agent: written from this plug-in's callers. See DeviceDetector for the probes. */
package com.ti.cloudagent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import com.ti.cloudagent.module.DeviceDetector;

public class Agent {
	private static final Agent INSTANCE = new Agent();

	public static Future<Agent> instance() {
		return CompletableFuture.completedFuture(INSTANCE);
	}

	public Future<DeviceDetector> createDeviceDetector() {
		return CompletableFuture.completedFuture(new DeviceDetector());
	}
}
