/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.types.IBooleanEvent;
import com.ti.debug.engine.events.types.IBooleanEventListener;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEvent;
import com.ti.debug.engine.events.types.ISimpleEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

/** The listeners of one engine event; fired on the engine thread, with no engine lock held. */
final class SimEvent<T> implements ISimpleEvent, IBooleanEvent, IObjectEvent<T> {
	private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<Object>();

	@Override
	public void addISimpleEventListener(ISimpleEventListener l) {
		listeners.add(l);
	}

	@Override
	public void removeISimpleEventListener(ISimpleEventListener l) {
		listeners.remove(l);
	}

	@Override
	public void addIBooleanEventListener(IBooleanEventListener l) {
		listeners.add(l);
	}

	@Override
	public void removeIBooleanEventListener(IBooleanEventListener l) {
		listeners.remove(l);
	}

	@Override
	public void addIObjectEventListener(IObjectEventListener<T> l) {
		listeners.add(l);
	}

	@Override
	public void removeIObjectEventListener(IObjectEventListener<T> l) {
		listeners.remove(l);
	}

	void clear() {
		listeners.clear();
	}

	/** data is the Boolean of a boolean event or the T of an object event. */
	@SuppressWarnings("unchecked")
	void fire(Object data) {
		for (Object l : listeners) {
			try {
				if (l instanceof ISimpleEventListener)
					((ISimpleEventListener) l).onEvent();
				else if (l instanceof IBooleanEventListener)
					((IBooleanEventListener) l).onEvent((Boolean) data);
				else
					((IObjectEventListener<T>) l).onEvent((T) data);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
