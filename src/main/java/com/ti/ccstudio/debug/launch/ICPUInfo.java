package com.ti.ccstudio.debug.launch;

/**
 * A CPU of a target configuration as the launch settings name it.
 */
public interface ICPUInfo {
	/** The CPU's full path, <code>&lt;board name&gt;/&lt;cpu id&gt;</code>; equal to the debug engine's task name. */
	String getFullPath();

	/** The CPU's ISA (processor type). */
	String getISA();
}
