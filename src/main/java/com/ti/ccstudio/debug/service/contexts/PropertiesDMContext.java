package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.launch.DebugPropertiesStore;
import com.ti.ccstudio.debug.launch.LaunchConfigurationStore;
import com.ti.debug.engine.events.types.IStringEventListener;
import com.ti.debug.properties.IBooleanProperty;
import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IProperty;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The debugger properties of a thread's task: the engine's property set for the CPU's ISA with
 * the values the launch configuration stores for that CPU. Listeners get the name of each
 * property that changes.
 */
public class PropertiesDMContext extends ThreadChildDMContext {
	private final IDebugProperties properties;
	private final CopyOnWriteArrayList<IStringEventListener> listeners = new CopyOnWriteArrayList<IStringEventListener>();

	public PropertiesDMContext(ThreadDMContext thread) {
		super(thread, "Properties");
		CCSLaunch launch = getApplicationDMContext().getLaunch();
		CPUWrapper cpu = thread.getCPUWrapper();
		if (launch == null || cpu == null || launch.getLaunchConfiguration() == null
				|| launch.getTargetConfigFile() == null) {
			properties = null;
			return;
		}
		LaunchConfigurationStore backend = new LaunchConfigurationStore();
		backend.setSource(launch.getLaunchConfiguration());
		DebugPropertiesStore store = new DebugPropertiesStore(backend);
		store.setPersistKeyName(cpu.getFullPath());
		store.setInput(launch.getTargetConfigFile(), cpu.getFullPath(), cpu.getISA());
		properties = store.getDebugProperties();
	}

	/** The property set, or null when the CPU has none. */
	public IDebugProperties getProperties() {
		return properties;
	}

	public void addPropertyChangeListener(IStringEventListener listener) {
		listeners.addIfAbsent(listener);
	}

	/** [sic] */
	public void removePropertyChangeListner(IStringEventListener listener) {
		listeners.remove(listener);
	}

	/** True if the CPU has this boolean property. */
	public boolean isBooleanPropertyEnable(String name) {
		return getBoolean(name) != null;
	}

	/** The property's value; false if the CPU lacks it. */
	public boolean getBooleanProperty(String name) {
		IBooleanProperty p = getBoolean(name);
		return p != null && p.getCurValue();
	}

	/** Sets the property and tells the listeners when its value changed. */
	public void setBooleanProperty(String name, boolean value) {
		IBooleanProperty p = getBoolean(name);
		if (p == null || p.getCurValue() == value)
			return;
		p.setCurValue(value);
		for (IStringEventListener l : listeners)
			l.onEvent(name);
	}

	private IBooleanProperty getBoolean(String name) {
		IProperty p = properties == null ? null : properties.getProperty(name);
		return p instanceof IBooleanProperty ? (IBooleanProperty) p : null;
	}
}
