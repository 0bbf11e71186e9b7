/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.types.IObjectEventListener;

public interface IExpressionEvaluator {
	void requestEvaluation(String expression, IObjectEventListener<IExpressionEvaluationData> done);

	void requestEvaluation(String expression, IObjectEventListener<IExpressionEvaluationData> done, boolean flag);
}
