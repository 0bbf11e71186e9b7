/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import java.math.BigInteger;

public interface ITargetLocationFactory {
	/** A location in program memory. */
	ITargetLocation program(BigInteger address);
}
