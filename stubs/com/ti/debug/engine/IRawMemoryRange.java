/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import java.math.BigInteger;

public interface IRawMemoryRange {
	BigInteger getAddress2();

	int getPage();

	/** Size in address units. */
	int getAddressSize();
}
