/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IFileLoadedEventData;
import com.ti.debug.engine.events.data.IRefreshEventData;
import com.ti.debug.engine.events.types.IBooleanEvent;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.IStringEventListener;

public interface IDspUser {
	boolean capableExecutionControl();

	/** Runs to the function "main" of the loaded symbols. */
	void goMain(IStringEventListener done);

	int getNumMemoryPages();

	String getMemoryPageName(short page);

	boolean isMemoryPageHidden(short page);

	int addrSizeInBits(short page);

	IDspValue createDspValue(IDspValue.Type type, long value);

	/** Fired whenever the loaded symbols change. */
	IBooleanEvent onNewSymbols();

	/** Fired after a program load, after onNewSymbols. */
	IObjectEvent<IFileLoadedEventData> onFileLoaded();

	IObjectEvent<IRefreshEventData> onRefreshWithReason();
}
