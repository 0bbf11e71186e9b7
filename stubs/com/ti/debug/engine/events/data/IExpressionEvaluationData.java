/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine.events.data;

import com.ti.debug.engine.ILValue;

public interface IExpressionEvaluationData {
	/** null or "" on success. */
	String getErrorMessage();

	ILValue getLValue();
}
