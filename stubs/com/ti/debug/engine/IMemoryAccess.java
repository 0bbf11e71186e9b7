/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IMemoryAccessEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;

public interface IMemoryAccess {
	IDspValue createDspValue(IDspValue.Type type, long value);

	IDspMemory createDspMemory(IDspValue address, int lengthUnits, short page);

	void requestMemoryRead(IDspMemory memory, IObjectEventListener<IMemoryAccessEventData> done);

	void requestMemoryWrite(IDspMemory memory, IObjectEventListener<IMemoryAccessEventData> done);
}
