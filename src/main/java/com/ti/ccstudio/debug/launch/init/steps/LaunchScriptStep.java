package com.ti.ccstudio.debug.launch.init.steps;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;

/**
 * Runs the launch script of a script based launch in the "JavaScript" engine, with the script
 * variables bound, on its own thread so the script may use the debug session. A failing script
 * does not stop the launch: its exception is kept in CCSLaunch.getMRLaunchScriptException().
 */
public class LaunchScriptStep extends Sequence.Step {
	private final DynamicStepInitData data;

	public LaunchScriptStep(DynamicStepInitData data) {
		this.data = data;
	}

	@Override
	public void execute(final RequestMonitor rm) {
		final CCSLaunchConfig config = data.getConfig();
		final String script = config.isScriptBased() ? config.getLaunchScript() : null;
		if (script == null || script.length() == 0) {
			rm.done();
			return;
		}
		CCSLaunch.setMRLaunchScriptException(null);
		new Thread("Launch script " + script) {
			@Override
			public void run() {
				try {
					ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");
					Bindings bindings = engine.createBindings();
					bindings.putAll(config.getScriptVars());
					engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
					String text = new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8);
					engine.eval("load(\"nashorn:mozilla_compat.js\");\n" + text);
				} catch (Exception e) {
					CCSLaunch.setMRLaunchScriptException(e);
					CCSDebugPlugin.log(e);
				} finally {
					rm.done();
				}
			}
		}.start();
	}
}
