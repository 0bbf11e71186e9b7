/*
 * Tests DebugPropertiesStore against a launch working copy made on a one-CPU .ccxml whose M0 CPU
 * carries an AutoRunToLabelName property. Each test builds its stores through store(), which
 * points a LaunchConfigurationStore's source and target at the same working copy. Because of this,
 * what one store saves is what the next new store reads. The first test follows setValue, save,
 * loadSettingsDelta and save2 through that round trip, and the second follows setAllToDefault.
 */
package com.ti.ccstudio.debug.launch;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.TestFiles;

public class DebugPropertiesStoreTest extends LaunchTest {
	/**
	 * The attribute the store persists into is made of three parts: the debugger-properties
	 * attribute name, then the .ccxml file name, then the board/CPU path passed to
	 * setPersistKeyName.
	 */
	static final String KEY = CCSLaunchAttributes.ATTR_DEBUGGER_PROPERTIES + ".props.ccxml.Board0/M0";
	ILaunchConfigurationWorkingCopy wc;

	@BeforeEach
	void launch() throws Exception {
		// Replaces the two.ccxml written by LaunchTest.input, which runs first as the superclass
		// setup, so the launch below is made on a single MSP430 CPU, Board0/M0.
		ccxml = TestFiles.program(dir, "props.ccxml", "<targetConfiguration><connection file='c.xml'><board name='Board0'>",
				"<cpu id='M0' name='M0' isa='MSP430'><property name='AutoRunToLabelName' value='entry'/></cpu></board></connection></targetConfiguration>");
		wc = launch("p", ccxml);
	}

	/** A store over the working copy, as CCSLaunchConfigWorkingCopy makes one. */
	private DebugPropertiesStore store() {
		LaunchConfigurationStore backend = new LaunchConfigurationStore();
		backend.setSource(wc);
		backend.setTarget(wc);
		DebugPropertiesStore store = new DebugPropertiesStore(backend);
		store.setPersistKeyName("Board0/M0");
		// setInput names the .ccxml, the CPU path and the ISA; the ISA decides which properties
		// exist, as the MSP430-only check below shows.
		store.setInput(ccxml.getPath(), "Board0/M0", "MSP430");
		return store;
	}

	@Test
	public void typedValuesAreSavedUnderTheCompleteKeyAndReadByANewStore() throws Exception {
		DebugPropertiesStore store = store();
		assertEquals("entry", store.getString("AutoRunToLabelName"), "device property");
		assertTrue(store.contains("DisableIntWhileSrcStepping"), "MSP430 only");
		store.setValue("ConnectOnStartup", true);
		store.setValue("DisassemblyTabSize", 3);
		store.save();
		assertTrue(wc.getAttribute(KEY, "").contains("DisassemblyTabSize=3\n"));
		DebugPropertiesStore read = store();
		assertTrue(read.getBoolean("ConnectOnStartup"));
		assertEquals(3, read.getInt("DisassemblyTabSize"));
		assertEquals(8, read.getDefaultInt("DisassemblyTabSize"));
		// The delta sets 5 in memory only; save leaves the attribute at 3, and save2 writes the 5,
		// as the reads by fresh stores show.
		read.loadSettingsDelta("DisassemblyTabSize=5");
		read.save();
		assertEquals(3, store().getInt("DisassemblyTabSize"), "save writes only what setValue changed");
		read.save2();
		assertEquals(5, store().getInt("DisassemblyTabSize"));
	}

	@Test
	public void setAllToDefaultDropsThePersistedValues() throws Exception {
		DebugPropertiesStore store = store();
		store.setValue("ConnectOnStartup", true);
		store.save();
		store.setAllToDefault();
		assertFalse(store.getBoolean("ConnectOnStartup"));
		// Resetting removes the whole attribute instead of writing default values into it.
		assertFalse(wc.hasAttribute(KEY));
		assertFalse(store().getBoolean("ConnectOnStartup"), "a new store reads the defaults");
	}
}
