/*
 * Times a task in wall-clock milliseconds and reports it through CCSDebugPlugin.debug under the
 * PERFORMANCE_TRACE filter, only while PERFORMANCE_TRACE is set. The constructor records the
 * start, addDetails appends per-step timings, and complete prints the total with any accumulated
 * details.
 */
package com.ti.ccstudio.debug.internal;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.IDebugFilter;

/** <code>PerformanceTraceProbe</code>
 * 
 * Traces the elapsed time of a task when performance tracing is enabled.
 */

public class PerformanceTraceProbe {
	String task;
	long startTime;
	String details = "";
	long detailsStartTime;
	
	public PerformanceTraceProbe(String aTask) {
		if (CCSDebugPlugin.PERFORMANCE_TRACE) {
			task = aTask;
			startTime = System.currentTimeMillis();
			detailsStartTime = startTime;
		}
	}
	public void complete() {
		if (CCSDebugPlugin.PERFORMANCE_TRACE) {
			long taskTime = System.currentTimeMillis()-startTime;
			CCSDebugPlugin.debug(startTime+" : "+task+" completed in "+taskTime+" ms", IDebugFilter.PERFORMANCE_TRACE);
		}
	}
	public void complete(String details) {
		if (CCSDebugPlugin.PERFORMANCE_TRACE) {
			long taskTime = System.currentTimeMillis()-startTime;
			CCSDebugPlugin.debug(startTime+" : "+task+"("+this.details+details+")"  +" completed in "+taskTime+" ms", IDebugFilter.PERFORMANCE_TRACE);
		}
	}
	public void addDetails(String piece) {
		if (CCSDebugPlugin.PERFORMANCE_TRACE) {
			long now = System.currentTimeMillis();
			// Each step is timed from the previous step, e.g. start 1000, step at 1250 adds "load
			// 250; ", next at 1300 adds "x 50; ".
			long pieceTime = now-detailsStartTime;
			this.details = this.details + piece +" "+ pieceTime + "; ";
			this.detailsStartTime = now;
		}
	}
}
