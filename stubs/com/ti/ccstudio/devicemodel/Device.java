/* Stand-in for the device-model plug-in's Device: written from this plug-in's callers. */
package com.ti.ccstudio.devicemodel;

/** The device a project is built for, reduced to its ISA family. */
public class Device {

	/** An ISA family, named as the debugger names it (the .ccxml cpu @isa). */
	public static class ISAFamily {
		private final String nameForDebugger;

		public ISAFamily(String nameForDebugger) {
			this.nameForDebugger = nameForDebugger;
		}

		public String getNameForDebugger() {
			return nameForDebugger;
		}
	}

	private final ISAFamily isaFamily;

	public Device(String isa) {
		this.isaFamily = new ISAFamily(isa);
	}

	public ISAFamily getISAFamily() {
		return isaFamily;
	}
}
