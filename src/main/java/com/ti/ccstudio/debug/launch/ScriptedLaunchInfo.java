package com.ti.ccstudio.debug.launch;

import java.util.Map;

/**
 * What a scripted launch is made of: the target configuration, the launch script and the
 * script's variables.
 */
public class ScriptedLaunchInfo {
	private final String configFile;
	private final String scriptFile;
	private final Map<String, String> scriptVars;

	public ScriptedLaunchInfo(String configFile, String scriptFile, Map<String, String> scriptVars) {
		this.configFile = configFile;
		this.scriptFile = scriptFile;
		this.scriptVars = scriptVars;
	}

	public String getConfigFile() {
		return configFile;
	}

	public String getScriptFile() {
		return scriptFile;
	}

	public Map<String, String> getScriptVars() {
		return scriptVars;
	}
}
