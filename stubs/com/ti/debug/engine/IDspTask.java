/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

public interface IDspTask {
	/** "board/cpu id" */
	String getFullPathName();

	IDspUser createDspUser();

	ITargetConnection getTargetConnection();

	ISymbolManager getSymbolManager();

	IProfileClockManager getProfileClockManager();

	IProcessorInfo getProcessorInfo();

	IDisAsmManager createDisAsmManager();

	ITargetLocationFactory getLocationFactory();

	IMemoryAccess getMemoryAccess();

	IExpressionEvaluator getExpressionEvaluator();

	/** Synchronous; throws XPCOMException with the error text. */
	ILValue evaluateExpressionInContext(String expression, long flags, String frameId);

	/** Synchronous; throws XPCOMException with the error text. */
	ILValue evaluateExpression2(String expression);
}
