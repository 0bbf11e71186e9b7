/*
 * Tests CCSLaunchConfigWorkingCopy, the writer for per-CPU and group launch attributes, by writing
 * through it and reading back with CCSLaunchConfig after doSave. LaunchTest supplies launch, cpu,
 * project, ccxml, dir and cause, and each test gets a fresh working copy wc with its wrapper w.
 * Per-CPU attributes sit under keys made of the attribute name, the target config file name and
 * either the CPU path or, when compatible CPUs are synchronized, the ISA name. Further cases cover
 * project binding, copying between configurations, upconverting older key forms, rebinding after
 * the target config changes, and AttributeUtil's write rules.
 */
package com.ti.ccstudio.debug.launch;

import static com.ti.ccstudio.debug.launch.CCSLaunchAttributes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.example.Prompter;
import com.ti.ccstudio.debug.launch.CCSLaunchAttributes.ATTR_LOAD_PROGRAM_VALUES;
import com.ti.ccstudio.system.setup.internal.ConfigElementType;

public class CCSLaunchConfigWorkingCopyTest extends LaunchTest {
	/**
	 * The raw working copy, used to set and read attributes directly next to the wrapper's calls.
	 */
	ILaunchConfigurationWorkingCopy wc;
	CCSLaunchConfigWorkingCopy w;

	@BeforeEach
	void launch() throws Exception {
		wc = launch("w", ccxml);
		w = new CCSLaunchConfigWorkingCopy(wc);
	}

	/**
	 * Name of the first source container for Board0/M0, which is the bound project's name.
	 */
	private static String firstContainer(CCSLaunchConfig config) throws CoreException {
		return config.getSourceLookupDirector().getCPUSpecificContainer("Board0/M0").getSourceContainers()[0].getName();
	}

	@Test
	public void launchConfigReadsBackWhatTheWorkingCopyWrote() throws Exception {
		// Hiding CPU makes the visible types read back as every type except CPU.
		w.setHiddenConfigElementTypes(new HashSet<>(EnumSet.of(ConfigElementType.CPU)));
		w.setGroupInfo(new GroupInfo("G", new ICPUInfo[] { cpu("C0") }, true));
		w.setScriptVars(Map.of("a", "1=2"));
		w.setMRUProgram("Board0/C0", "m.out");
		w.setLoadProgram(cpu("M0"), ATTR_LOAD_PROGRAM_VALUES.SYBMOLS_ONLY);
		// Stored for ISA MSP430 on Board0/M0 and read back as "name=value" lines.
		w.setDebuggerProperty("Board0/M0", "MSP430", new String[] { "ConnectOnStartup", "DisassemblyTabSize" }, new Object[] { true, 4 });
		// Connection c lists C0 as visible and C1 as hidden, so only "c/C0" is a visible thread.
		wc.setAttribute(ATTR_COMPACT_CONFIG_ELEMENTS, "<TargetObject type='CONNECTION' visible='true' fullPath='c'>"
				+ "<TargetObject type='CPU' visible='true' fullPath='c/b/C0'/><TargetObject type='CPU' visible='false' fullPath='c/b/C1'/></TargetObject>");
		CCSLaunchConfig config = new CCSLaunchConfig(wc.doSave());
		assertEquals(EnumSet.complementOf(EnumSet.of(ConfigElementType.CPU)), config.getVisibleConfigElementTypes());
		assertTrue(config.getGroupInfo().isSync(config.getGroupInfo().getGroup("Board0/C0")));
		assertEquals(Map.of("a", "1=2"), config.getScriptVars());
		assertEquals("m.out", config.getMRUProgram("Board0/C0"));
		assertEquals(ATTR_LOAD_PROGRAM_VALUES.SYBMOLS_ONLY, config.getLoadProgram(cpu("M0")));
		// C0 was never set, so it reads back ALL.
		assertEquals(ATTR_LOAD_PROGRAM_VALUES.ALL, config.getLoadProgram(cpu("C0")));
		assertTrue(config.getDebuggerProperties(cpu("M0")).matches("(?s)ConnectOnStartup=true\n.*\nDisassemblyTabSize=4\n.*"));
		assertEquals(List.of("c/C0"), config.getVisibleThreads());
	}

	@Test
	public void perCpuKeysNameTheIsaWhenCpusAreSynchronized() throws Exception {
		// Unsynchronized key: attribute + ".two.ccxml." + CPU path; once synchronized the key uses
		// the ISA "CortexM33", so C1 with the same ISA reads the value written for C0.
		assertEquals(ATTR_PROGRAM + ".two.ccxml.Board0/C0", w.makeAttributeComposite(cpu("C0"), ATTR_PROGRAM));
		wc.setAttribute(ATTR_SYNC_COMPATIBLE_CPUS, true);
		w.setLoadProgram(cpu("C0"), ATTR_LOAD_PROGRAM_VALUES.SYBMOLS_ONLY);
		assertEquals("SYBMOLS_ONLY", wc.getAttribute(ATTR_LOAD_PROGRAM + ".two.ccxml.CortexM33", ""));
		assertEquals(ATTR_LOAD_PROGRAM_VALUES.SYBMOLS_ONLY, w.getLoadProgram(cpu("C1")));
	}

	@Test
	public void projectBindingSourceContainersAndCopy() throws Exception {
		IProject app = project("w_app", "isa=MSP430");
		// Binding sets the program for M0 and makes the project its first source container.
		w.setProject(app, cpu("M0"), "/x/y.out");
		assertEquals(app, w.getProject(cpu("M0")));
		assertEquals("w_app", firstContainer(w));
		ILaunchConfigurationWorkingCopy dest = launch("w2", TestFiles.ccxml(dir, "other.ccxml", "c.xml", "M0:MSP430"));
		// Copies Board0's attributes into another configuration's Board0; they are read through
		// dest.getOriginal(), so the copy has been saved.
		assertTrue(CCSLaunchConfigWorkingCopy.copyAttributes(w, "Board0", new CCSLaunchConfigWorkingCopy(dest), "Board0"));
		CCSLaunchConfig copied = new CCSLaunchConfig(dest.getOriginal());
		assertEquals("/x/y.out", copied.getProgram(cpu("M0")));
		assertEquals(w.getDebuggerProperties(cpu("M0")), copied.getDebuggerProperties(cpu("M0")));
		assertEquals("w_app", firstContainer(copied));

		// Swaps the w_app container for w_lib on Board0/M0.
		w.changeProjectSourceContainer(project("w_lib"), "w_app", "Board0/M0");
		assertEquals("w_lib", firstContainer(w));
		// Unbinding clears project and program and leaves IgnoreSoftLaunchFailures=true among the
		// debugger properties.
		w.unsetProject(cpu("M0"));
		assertNull(w.getProject(cpu("M0")));
		assertNull(w.getProgramUnresolved("Board0/M0"));
		assertTrue(w.getDebuggerProperties(cpu("M0")).contains("IgnoreSoftLaunchFailures=true"));
	}

	@Test
	public void cpusFilteredByTheirProject() throws Exception {
		w.setProject(project("w_filter", "isa=MSP430"), cpu("M0"), null);
		CPUsWithProjectInfo info = new CPUsWithProjectInfo();
		info.add("Board0/M0", "MSP430");
		info.add("Board0/C0", "CortexM33");
		// Keeps CPUs whose ISA matches the project, here only M0; C0 is added again before each
		// later call because filtering removed it.
		info.filterByProject("w_filter", w);
		assertEquals(List.of("Board0/M0"), info.getCPUs().stream().map(ICPUInfo::getFullPath).toList());
		info.add("Board0/C0", "CortexM33");
		// With a null name, the project name stored in the configuration, w_filter, is used.
		info.filterByProject(null, w);
		assertEquals(List.of("Board0/M0"), info.getCPUs().stream().map(ICPUInfo::getFullPath).toList(), "the stored name filters");
		info.add("Board0/C0", "CortexM33");
		info.filterByProject("w_filter", null);
		assertEquals(2, info.getCPUs().size(), "no config: nothing to filter by");
	}

	@Test
	public void olderPerCpuKeysAreUpconverted() throws Exception {
		// The oldest form keys by the whole ccxml value rather than the file name; the
		// ".Board0/M0" form has neither.
		String fullPathKey = "." + ccxml + ".Board0/M0";
		wc.setAttribute(ATTR_PROGRAM + ".Board0/M0", "old.out");
		wc.setAttribute(ATTR_PROGRAM + fullPathKey, "older.out");
		wc.setAttribute(ATTR_PROJECT + ".Board0/M0", "old");
		wc.setAttribute(ATTR_PROJECT + ".two.ccxml.Board0/M0", "current");
		ILaunchConfiguration saved = wc.doSave();
		// Works on the saved configuration: of two old program keys the full-path one wins, an
		// existing current key is kept, and every old key is removed.
		CPUsWithProjectInfo.upconvertLaunchConfigCpuAttributes(saved);
		assertEquals("older.out", saved.getAttribute(ATTR_PROGRAM + ".two.ccxml.Board0/M0", ""), "the full-path form wins");
		assertEquals("current", saved.getAttribute(ATTR_PROJECT + ".two.ccxml.Board0/M0", ""), "not overwritten");
		for (String old : new String[] { ATTR_PROGRAM + ".Board0/M0", ATTR_PROGRAM + fullPathKey, ATTR_PROJECT + ".Board0/M0" })
			assertFalse(saved.hasAttribute(old), old);
	}

	@Test
	public void changedTargetConfigRebindsTheProject() throws Exception {
		// The configuration comes from a project bound to the current ccxml; the ccxml is then
		// rewritten with C0 and a new MSP430 CPU M1.
		ILaunchConfiguration launch = LaunchConfigurationFactory.INSTANCE.getLaunchConfiguration(
				project("w_rebind", "isa=MSP430", "targetConfiguration=" + ccxml), true, cause)[0];
		TestFiles.ccxml(dir, "two.ccxml", "c.xml", "C0:CortexM33", "M1:MSP430");
		List<Integer> asked = new ArrayList<>();
		// Records each status code; ArrayList.add returns true, so the answer is null, and the
		// launch then ends quietly with no registered launch or session left.
		Prompter.answer = (status, input) -> asked.add(status.getCode()) ? null : null;
		ILaunch quiet = launch.launch("debug", null);
		assertFalse(Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches()).contains(quiet), "ended quietly");
		assertNull(DsfSession.getSession(((CCSLaunch) quiet).getSession().getId()));
		assertTrue(CCSLaunch.getCanLaunch());
		// Now the answer is every item offered in the second element of the input, so M1 is bound
		// and its program becomes the project's build_artifact variable.
		Prompter.answer = (status, input) -> asked.add(status.getCode()) ? ((List<?>) ((Object[]) input)[1]).toArray() : null;
		CPUsWithProjectInfo.updateLaunchConfigIfTargetConfigChanged(launch);
		assertEquals("${build_artifact:w_rebind}", new CCSLaunchConfig(launch).getProgramUnresolved("Board0/M1"));
		// M1 is bound with a program, so this call asks nothing.
		CPUsWithProjectInfo.updateLaunchConfigIfTargetConfigChanged(launch);
		TestFiles.ccxml(dir, "two.ccxml", "c.xml", "C0:CortexM33");
		// With M1 gone from the ccxml, answering FALSE makes the update throw.
		Prompter.answer = (status, input) -> asked.add(status.getCode()) ? Boolean.FALSE : null;
		assertThrows(CoreException.class, () -> CPUsWithProjectInfo.updateLaunchConfigIfTargetConfigChanged(launch));
		assertEquals(List.of(101002, 101002, 101003), asked, "a bound CPU with a program is not asked again");
	}

	@Test
	public void attributeUtilWritesOnlyChangesAndStoresNoDefault() throws Exception {
		// set returns whether it wrote: the default with nothing stored writes nothing, a change
		// writes, the same value again does not, and going back to the default returns true and
		// removes the attribute.
		assertFalse(AttributeUtil.set(wc, "s", "d", "d"));
		assertTrue(AttributeUtil.set(wc, "s", "a", "d"));
		assertFalse(AttributeUtil.set(wc, "s", "a", "d"));
		assertTrue(AttributeUtil.set(wc, "s", "d", "d"));
		assertFalse(wc.hasAttribute("s"));
		// An absent boolean reads as false, so setting false changes nothing.
		assertFalse(AttributeUtil.set(wc, "b", false));
		assertTrue(AttributeUtil.set(wc, "l", List.of("x")));
		// Lists compare by content, so an equal ArrayList is not written again.
		assertFalse(AttributeUtil.set(wc, "l", new ArrayList<>(List.of("x"))));
	}
}
