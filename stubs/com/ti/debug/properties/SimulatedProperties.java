/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.properties;

import com.ti.debug.engine.SimulatedTarget;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The debug properties of the simulated target. Each ISA gets the rows of TABLE whose processor
 * (family/type of SimulatedTarget.familyAndType) is empty or matches its own; a device property of the
 * same name replaces the default. A property whose default is "" has no default.
 */
public class SimulatedProperties implements IDebugPropertiesManager {
	/** name, type (b boolean, i integer, s string), default, module, processor */
	private static final String[][] TABLE = {
			{ "ConnectOnStartup", "b", "false", "launch", "" },
			{ "IgnoreSoftLaunchFailures", "b", "true", "launch", "" },
			{ "EnableInstalledBreakpoint", "b", "false", "breakpoint", "" },
			{ "AutoRunToLabelOnRestart", "b", "true", "launch", "" },
			{ "AutoRunToLabelOnReset", "b", "false", "launch", "" },
			{ "AutoRunToLabelName", "s", "main", "launch", "" },
			{ "DisassemblyTabSize", "i", "8", "disassembly", "" },
			{ "DisableIntWhileSrcStepping", "b", "true", "stepping", "430/0" } };

	@Override
	public IDebugProperties getDebugPropertiesWithAttribute(String name, String isa, Map<String, String> deviceProperties) {
		if (isa == null)
			return null;
		int[] processor = SimulatedTarget.familyAndType(isa);
		Properties properties = new Properties();
		for (String[] row : TABLE) {
			if (!row[4].isEmpty() && !row[4].equals(processor[0] + "/" + processor[1]))
				continue;
			Property p = row[1].equals("b") ? new BooleanProperty() : row[1].equals("i") ? new NumericProperty() : new StringProperty();
			p.module = row[3];
			p.def = p.cur = deviceProperties != null && p.valid(deviceProperties.get(row[0])) ? deviceProperties.get(row[0]) : row[2];
			properties.map.put(row[0], p);
		}
		return properties;
	}

	private static final class Properties implements IDebugProperties {
		final LinkedHashMap<String, Property> map = new LinkedHashMap<String, Property>();

		@Override
		public IProperty getProperty(String name) {
			return map.get(name);
		}

		@Override
		public boolean isModuleProperty(String module, String property) {
			Property p = map.get(property);
			return p != null && p.module.equals(module);
		}

		@Override
		public void restoreDefault() {
			for (Property p : map.values())
				p.cur = p.def;
		}

		@Override
		public void loadDefaultSettings(String settings) {
			load(settings, true);
		}

		@Override
		public void loadSettings(String settings) {
			load(settings, false);
		}

		private void load(String settings, boolean defaults) {
			for (String line : settings.split("\n")) {
				int eq = line.indexOf('=');
				Property p = eq < 0 ? null : map.get(line.substring(0, eq).trim());
				String value = eq < 0 ? null : line.substring(eq + 1).trim();
				if (p != null && p.valid(value)) {
					p.cur = value;
					if (defaults)
						p.def = value;
				}
			}
		}

		@Override
		public String saveSettings() {
			StringBuilder s = new StringBuilder();
			map.forEach((name, p) -> s.append(name).append('=').append(p.cur == null ? "" : p.cur).append('\n'));
			return s.toString();
		}
	}

	private abstract static class Property implements IProperty {
		String module, def, cur;

		boolean valid(String value) {
			return value != null;
		}

		@Override
		public boolean getNoDefault() {
			return def.isEmpty();
		}
	}

	private static final class BooleanProperty extends Property implements IBooleanProperty {
		@Override
		boolean valid(String value) {
			return Arrays.asList("true", "false").contains(value);
		}

		@Override
		public boolean getCurValue() {
			return Boolean.parseBoolean(cur);
		}

		@Override
		public void setCurValue(boolean value) {
			cur = String.valueOf(value);
		}
	}

	private static final class NumericProperty extends Property implements INumericProperty {
		@Override
		boolean valid(String value) {
			return value != null && value.matches("-?\\d{1,9}");
		}

		@Override
		public int getCurValue() {
			return Integer.parseInt(cur);
		}

		@Override
		public void setCurValue(int value) {
			cur = String.valueOf(value);
		}
	}

	private static final class StringProperty extends Property implements IStringProperty {
		@Override
		public String getCurValue() {
			return cur;
		}

		@Override
		public void setCurValue(String value) {
			cur = value;
		}
	}
}
