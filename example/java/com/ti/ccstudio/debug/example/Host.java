package com.ti.ccstudio.debug.example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * Boots the real Eclipse platform in this JVM with Apache Felix Atomos: every class-path entry with a
 * bundle manifest becomes a bundle (the platform, this plug-in and the example's host bundle), all
 * loaded by the one application class loader. The example and the tests share it; it is booted once.
 */
public final class Host {
	private static Framework framework;
	private static Path workspace;

	private Host() {
	}

	/** Boots the platform on a new workspace folder unless it runs already. */
	public static synchronized Framework boot() throws Exception {
		if (framework != null) {
			return framework;
		}
		Path area = Files.createTempDirectory("ccs-host");
		workspace = Files.createDirectories(area.resolve("workspace"));
		Map<String, String> props = new HashMap<>();
		props.put("osgi.instance.area", workspace.toUri().toString());
		props.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
		props.put("osgi.install.area", area.resolve("install").toUri().toString());
		props.put("eclipse.ignoreApp", "true");
		String options = System.getProperty("ccs.debug.options");
		if (options != null && !options.isEmpty()) {
			props.put("osgi.debug", new File(options).getAbsolutePath());
		}
		Framework fw = Atomos.newAtomos().newFramework(props);
		fw.start();
		for (Bundle b : fw.getBundleContext().getBundles()) {
			boolean fragment = b.getHeaders().get("Fragment-Host") != null;
			if (!fragment && b.getState() != Bundle.ACTIVE) {
				b.start();
			}
		}
		framework = fw;
		return fw;
	}

	/** The workspace folder of the booted platform. */
	public static Path workspace() {
		return workspace;
	}

	/** Stops the platform as the IDE does: each bundle (host, plug-in, debug core) before the bundles it requires. */
	public static synchronized void shutdown() throws Exception {
		if (framework != null) {
			for (String name : new String[] { "com.ti.ccstudio.debug.example", "com.ti.ccstudio.debug", "org.eclipse.debug.core" }) {
				for (Bundle b : framework.getBundleContext().getBundles()) {
					if (name.equals(b.getSymbolicName())) {
						b.stop(Bundle.STOP_TRANSIENT);
					}
				}
			}
			framework.stop();
			framework.waitForStop(30000);
			framework = null;
		}
	}
}
