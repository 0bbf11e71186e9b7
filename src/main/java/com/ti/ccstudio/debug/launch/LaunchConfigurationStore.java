package com.ti.ccstudio.debug.launch;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * A preference-store-like view of launch configuration String attributes: values are read from
 * the source configuration and written to the target working copy. A launch configuration holds
 * no defaults, so the default of every key is empty, and an empty value is stored only for a key
 * registered with {@link #addPersistName(String)}; otherwise the attribute is removed.
 */
public class LaunchConfigurationStore {
	private ILaunchConfiguration source;
	private ILaunchConfigurationWorkingCopy target;
	private final Set<String> persistNames = new HashSet<String>();

	public void setSource(ILaunchConfiguration source) {
		this.source = source;
	}

	public void setTarget(ILaunchConfigurationWorkingCopy target) {
		this.target = target;
	}

	/** The stored value, or "" when there is none. */
	public String getString(String key) {
		ILaunchConfiguration config = source != null ? source : target;
		try {
			return config == null ? "" : config.getAttribute(key, "");
		} catch (CoreException e) {
			return "";
		}
	}

	public String getDefaultString(String key) {
		return "";
	}

	public void setValue(String key, String value) {
		if (target == null)
			return;
		if ((value == null || value.length() == 0) && !persistNames.contains(key))
			target.removeAttribute(key);
		else
			AttributeUtil.set(target, key, value);
	}

	public void setToDefault(String key) {
		if (target != null)
			target.removeAttribute(key);
	}

	/** Makes setValue store the key's value even when it equals the default. */
	public void addPersistName(String key) {
		persistNames.add(key);
	}

	public void removePersistName(String key) {
		persistNames.remove(key);
	}
}
