/* Stand-in for the target-setup plug-in's SystemSetupWriter: written from this plug-in's callers. */
package com.ti.ccstudio.system.setup;

public class SystemSetupWriter {

	/** An item of a .ccxml; for a connection, fileName is its @file. */
	public static class SetupItem {
		public String fileName;

		public SetupItem(String fileName) {
			this.fileName = fileName;
		}
	}
}
