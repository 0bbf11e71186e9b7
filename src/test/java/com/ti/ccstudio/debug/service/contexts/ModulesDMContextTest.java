/*
 * Tests the Modules view's data for a launched simulator CPU: the module list, the symbol trees
 * built from program files, symbol and source lookups, preference filters, and the events sent by
 * loads and unloads. Every test gets a fresh launch that loads CPU_0.txt as the program and adds
 * lib.txt as a second symbol file, so there are two modules at the start. A session listener,
 * added after that setup, collects the events. run() and prefs() wait until dispatched events have
 * reached it before the test reads them. The filter preferences are instance-scope and outlive a
 * launch, so the filter test removes them when done.
 */
package com.ti.ccstudio.debug.service.contexts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.dsf.extensions.service.IModules2;
import com.ti.ccstudio.debug.example.Example;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.internal.modules.CSourceEditorInitData;
import com.ti.ccstudio.debug.internal.modules.DisassemblyViewInitData;
import com.ti.ccstudio.debug.internal.modules.IPartInitData;
import com.ti.ccstudio.debug.internal.modules.MemoryViewInitData;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.service.contexts.modules.Element;
import com.ti.ccstudio.debug.service.contexts.modules.IElement;
import com.ti.ccstudio.debug.service.data.SymbolSourceFileInfo;
import com.ti.ccstudio.debug.service.events.ModulesChangedDMEvent;
import com.ti.ccstudio.debug.service.events.ModulesLayoutChangedDMEvent;

/** The Modules view's job: a CPU's modules, their symbol trees, lookups, filters and events. */
public class ModulesDMContextTest {
	/**
	 * Written once for all tests; each launch loads them again.
	 */
	static File ccxml, app, lib;
	static IEclipsePreferences prefs;
	CCSLaunch launch;
	ThreadDMContext thread;
	ModulesDMContext modules;
	/**
	 * Synchronized because the listener adds from the session's executor while the test reads from
	 * its own thread.
	 */
	final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
		prefs = InstanceScope.INSTANCE.getNode("com.ti.ccstudio.debug.ui");
		Path dir = Files.createTempDirectory("modules");
		ccxml = TestFiles.ccxml(dir, "board.ccxml", "connections/Sim_Connection.xml", "CPU_0:CortexM33");
		// CPU_0.txt is the CPU's program, loaded at launch
		app = TestFiles.program(dir, "CPU_0.txt", "section .text code 0 0x1000 0x40", "section .data data 0 0x2000 0x10",
				"file /work/app src/main.c", "file /work/app src/util.c", "function main 0x1000 0x1010 src/main.c 10",
				"local count", "local total", "function util_add 0x1010 0x1018 src/util.c 5",
				"function __util_init 0x1018 0x1020 src/util.c 30", "function memcpy 0x1020 0x1030",
				"global counter 0 0x2000 4", "global __hidden 0 0x2004 4", "global tmp$1 0 0x2008 2",
				"label start 0x1000", "label data_end 0x200C", "entry 0x1000");
		lib = TestFiles.program(dir, "lib.txt", "section .text code 0 0x3000 0x10", "file /work/lib lib.c",
				"function lib_fn 0x3000 0x3008 lib.c 3", "global lib_state 0 0x4000 2");
	}

	@BeforeEach
	void launch() throws Exception {
		launch = Example.launch(Example.createConfiguration("modules", ccxml), "debug");
		thread = Example.<ThreadDMContext[]>query(launch, Example.service(launch)::getCpuBeingDebugged)[0];
		modules = thread.getModulesDMContext();
		// Zero code and data offsets keep lib at its own addresses; it becomes module 1, after the
		// program.
		run(rm -> thread.addSymbol(lib.getPath(), BigInteger.ZERO, BigInteger.ZERO, rm));
		// Registered after the addSymbol above, whose events run() has already flushed, so each
		// test starts with an empty list.
		launch.getSession().addServiceEventListener(new Object() {
			@DsfServiceEventHandler
			public void changed(ModulesChangedDMEvent e) {
				events.add("CHANGED");
			}

			@DsfServiceEventHandler
			public void layout(ModulesLayoutChangedDMEvent e) {
				// Records the action itself, such as COLLAPSE or CONTENT.
				events.add(e.getAction());
			}
		}, null);
	}

	@AfterEach
	void terminate() throws Exception {
		launch.terminate();
	}

	/** Runs a request on the session executor, waits for it and for the events it dispatched. */
	void run(Consumer<RequestMonitor> request) throws Exception {
		// The inner monitor completes inline and completes the query's monitor, so the query
		// returns when the request does.
		Example.<Object>query(launch, rm -> request.accept(new RequestMonitor(ImmediateExecutor.getInstance(), rm)));
		// An empty request queued behind the first; it returns only after the events dispatched on
		// the executor have been handled.
		Example.<Object>query(launch, rm -> rm.done());
	}

	static List<String> names(IElement e) {
		List<String> names = new ArrayList<String>();
		for (IElement c : e.getChildren())
			names.add(c.getName());
		return names;
	}

	static IElement child(IElement e, String name) {
		for (IElement c : e.getChildren())
			if (c.getName().equals(name))
				return c;
		// fail throws, so nothing is returned; its generic return type satisfies the method's.
		return fail("no " + name + " under " + e.getName());
	}

	/**
	 * Runs a lookup that must fail and returns the status code of the CoreException carried as the
	 * cause.
	 */
	static int code(Executable lookup) {
		ExecutionException e = assertThrows(ExecutionException.class, lookup);
		return ((CoreException) e.getCause()).getStatus().getCode();
	}

	@Test
	void walksTheTreeOfALoadedFile() throws Exception {
		// The program and lib.txt.
		assertEquals(2, modules.getNumSymbolFiles());
		assertTrue(modules.hasSymbolLoaded());
		ModuleDMContext[] files = modules.getModuleContexts();
		assertEquals(app.getPath(), files[0].getModuleDMData().getFile());
		assertEquals(1, files[1].getIndex());
		assertSame(modules.getSymbolPackage().getSymbolFileSymbolPackage(1), modules.getSymbolPackage(1));
		// An index past the last file gives null.
		assertNull(modules.getSymbolPackage(2));
		// app has a code and a data section, so both base lines appear. lib has only a text
		// section, so only the code line appears, even though lib_state sits at 0x4000.
		assertEquals("Symbols file: " + app.getPath() + "\n\tCode base address: 0x1000\n\tData base address: 0x2000",
				files[0].getPropertiesString());
		assertEquals("Symbols file: " + lib.getPath() + "\n\tCode base address: 0x3000", files[1].getPropertiesString());
		assertEquals(app.getPath(), modules.getMRUProgram());

		IElement root = files[0].getRootElement();
		// Source files come first, then globals, then labels. memcpy has no source file and is
		// hidden by default as a library symbol.
		assertEquals(List.of("src/main.c", "src/util.c", "counter", "__hidden", "tmp$1", "start", "data_end"), names(root));
		IElement mainC = child(root, "src/main.c");
		// The relative path and the compilation directory stay separate; joined they make
		// /work/app/src/main.c.
		assertEquals("Relative Path: src/main.c\nCompilation Path: /work/app", mainC.getPropertiesString());
		CSourceEditorInitData editor = (CSourceEditorInitData) mainC.getOpenPartData()[0];
		assertEquals(List.of("/work/app", "src/main.c", app.getPath()),
				List.of(editor.getDirName(), editor.getFileName(), editor.getModulePath()));
		assertEquals(List.of("util_add", "__util_init"), names(child(root, "src/util.c")));

		IElement main = child(mainC, "main");
		assertEquals("Name: main\nCode Address: 0x1000\nFile Path: /work/app/src/main.c", main.getPropertiesString());
		IPartInitData[] parts = main.getOpenPartData();
		// A function opens both the source editor and the disassembly at its start address.
		assertEquals(BigInteger.valueOf(0x1000), ((CSourceEditorInitData) parts[0]).getAddress());
		assertEquals(BigInteger.valueOf(0x1000), ((DisassemblyViewInitData) parts[1]).getAddress());
		assertSame(thread, parts[1].getThreadDMContext());
		// Locals come from the lines that follow their function in the program file.
		assertEquals(List.of("count", "total"), names(main));

		IElement counter = child(root, "counter");
		// A global shows its page and size and opens a memory view at its address and page.
		assertEquals("Name: counter\nAddress: 0x2000\nPage: 0\nSize: 4", counter.getPropertiesString());
		MemoryViewInitData memory = (MemoryViewInitData) counter.getOpenPartData()[0];
		assertEquals("0x2000/0", memory.getAddress() + "/" + memory.getPage());
		// A label in the code section shows a code address; one in the data section shows a data
		// address and opens a memory view.
		assertEquals("Name: start\nCode Address: 0x1000", child(root, "start").getPropertiesString());
		assertEquals("Name: data_end\nData Address: 0x200C", child(root, "data_end").getPropertiesString());
		assertEquals("0x200C", ((MemoryViewInitData) child(root, "data_end").getOpenPartData()[0]).getAddress());

		// A shallow clone under a new parent keeps the properties and the children.
		Element copy = ((Element) main).cloneShallow((Element) mainC);
		assertEquals(main.getPropertiesString(), copy.getPropertiesString());
		assertEquals(List.of("count", "total"), names(copy));

		// Resetting empties the old tree in place; the next getRootElement builds a new root with
		// the same 7 children.
		files[0].resetRootElement();
		assertEquals(0, root.getChildren().length);
		assertEquals(0, main.getChildren().length);
		assertNotSame(root, files[0].getRootElement());
		assertEquals(7, files[0].getRootElement().getChildren().length);
	}

	@Test
	void looksUpGlobalsAndSourceFiles() throws Exception {
		// Found by name in the program module: 0x2000, 4 bytes, page 0.
		IModules2.ISymbolData counter = Example.query(launch, rm -> modules.findGlobalSymbol("counter", rm));
		assertEquals(List.of("counter", BigInteger.valueOf(0x2000), 4, 0), List.of(counter.getName(),
				counter.getAddress().getValue(), counter.getSizeInBytes(), counter.getMemoryPage()));
		// Lookup by address also reaches lib.txt: 0x4000 on page 0 is lib_state.
		IModules2.ISymbolData state = Example.query(launch,
				rm -> modules.findGlobalSymbol(new Addr64(BigInteger.valueOf(0x4000)), 0, rm));
		assertEquals("lib_state", state.getName());
		assertEquals(2, state.getSizeInBytes());
		// main is a function, so the name lookup fails with status code 10004; so does 0x4000 on
		// page 1.
		assertEquals(10004, code(() -> Example.<IModules2.ISymbolData>query(launch, rm -> modules.findGlobalSymbol("main", rm))));
		assertEquals(10004, code(() -> Example.<IModules2.ISymbolData>query(launch,
				rm -> modules.findGlobalSymbol(new Addr64(BigInteger.valueOf(0x4000)), 1, rm))));

		// A path with backslashes still matches the entry /work/app plus src/util.c.
		SymbolSourceFileInfo util = modules.getSourceFileInfo("\\work\\app\\src\\util.c");
		assertEquals(List.of("/work/app", "src/util.c", app.getPath(), thread.getId()),
				List.of(util.getDirName(), util.getFileName(), util.getModuleName(), util.getThreadId()));
		// Module 1, file 0 is lib.c under /work/lib.
		assertEquals("/work/lib/lib.c", modules.getSourceFileInfo(1, 0).getCombinedFileName());
		assertNull(modules.getSourceFileInfo("/work/app/src/other.c"));
		// lib.txt has one source file, so file index 1 gives null.
		assertNull(modules.getSourceFileInfo(1, 1));

		// 0x3004 lies in lib_fn (0x3000..0x3008), so the context points at lib.c in lib.txt.
		SymbolSourceFileInfo at = (SymbolSourceFileInfo) modules.createSourceLookupContextByAddress(BigInteger.valueOf(0x3004));
		assertEquals(List.of("/work/lib/lib.c", lib.getPath(), thread.getId()),
				List.of(at.getCombinedFileName(), at.getModuleName(), at.getThreadId()));
		// 0x1024 falls in memcpy, which has no source file, so there is no context.
		assertNull(modules.createSourceLookupContextByAddress(BigInteger.valueOf(0x1024)));
	}

	/** Sets (or with null removes) preferences, then waits for the tree update they trigger. */
	void prefs(String key, Boolean value) throws Exception {
		// Cleared first so that only this change's events are compared.
		events.clear();
		if (value == null)
			prefs.remove(key);
		else
			prefs.putBoolean(key, value);
		// Polls up to 100 times, 50 ms apart, for CONTENT, since the tree update follows the
		// preference change asynchronously.
		for (int i = 0; i < 100 && !events.contains(ModulesLayoutChangedDMEvent.ACTION.CONTENT); i++)
			Thread.sleep(50);
		// Each preference change collapses the tree and then refreshes its content, once each.
		assertEquals(List.of(ModulesLayoutChangedDMEvent.ACTION.COLLAPSE, ModulesLayoutChangedDMEvent.ACTION.CONTENT), events);
	}

	@Test
	void filtersFollowThePreferences() throws Exception {
		try {
			// Library symbols are hidden while the preference is unset.
			assertTrue(modules.hideLibrarySymbols());
			prefs("HIDE_SYMBOLS_WITH_DOLLAR_SIGN", true);
			IElement root = modules.getModuleContexts()[0].getRootElement();
			// Only tmp$1 is dropped.
			assertEquals(List.of("src/main.c", "src/util.c", "counter", "__hidden", "start", "data_end"), names(root));
			// Removing the key restores the default and also triggers an update, which prefs waits
			// for.
			prefs("HIDE_SYMBOLS_WITH_DOLLAR_SIGN", null);
			prefs("HIDE_SYMBOLS_WITH_DOUBLE_UNDERSCORE", true);
			root = modules.getModuleContexts()[0].getRootElement();
			// Names starting with two underscores are dropped: __hidden at the root and
			// __util_init under util.c.
			assertEquals(List.of("src/main.c", "src/util.c", "counter", "tmp$1", "start", "data_end"), names(root));
			assertEquals(List.of("util_add"), names(child(root, "src/util.c")));
			prefs("HIDE_SYMBOLS_WITH_DOUBLE_UNDERSCORE", null);
			prefs("HIDE_LIBRARY_SYMBOLS", false);
			assertFalse(modules.hideLibrarySymbols());
			root = modules.getModuleContexts()[0].getRootElement();
			// memcpy, which has no source file, appears after the source files and before the
			// globals.
			assertEquals(List.of("src/main.c", "src/util.c", "memcpy", "counter", "__hidden", "tmp$1", "start",
					"data_end"), names(root));
			IElement memcpy = child(root, "memcpy");
			assertEquals("Name: memcpy\nCode Address: 0x1020", memcpy.getPropertiesString());
			// The disassembly part opens at memcpy's start address.
			assertEquals(BigInteger.valueOf(0x1020), ((DisassemblyViewInitData) memcpy.getOpenPartData()[1]).getAddress());
		} finally {
			// Removes the keys even on failure, since the preferences stay for later tests.
			for (String key : new String[] { "HIDE_SYMBOLS_WITH_DOLLAR_SIGN", "HIDE_SYMBOLS_WITH_DOUBLE_UNDERSCORE",
					"HIDE_LIBRARY_SYMBOLS" })
				prefs.remove(key);
		}
	}

	@Test
	void loadsAndUnloadsChangeTheModules() throws Exception {
		// Every load or unload sends a collapse layout event first, then a modules change.
		List<Object> changed = List.of(ModulesLayoutChangedDMEvent.ACTION.COLLAPSE, "CHANGED");
		run(rm -> thread.removeSymbols(lib.getPath(), rm));
		assertEquals(changed, events);
		assertEquals(1, modules.getModuleContexts().length);

		events.clear();
		// A code offset of 0x100 moves lib's code base from 0x3000 to 0x3100.
		run(rm -> thread.loadSymbol(lib.getPath(), BigInteger.valueOf(0x100), BigInteger.ZERO, rm));
		assertEquals(changed, events);
		assertEquals("Symbols file: " + lib.getPath() + "\n\tCode base address: 0x3100",
				modules.getModuleContexts()[0].getPropertiesString());

		events.clear();
		run(rm -> thread.removeAllSymbols(rm));
		assertEquals(changed, events);
		// With no symbol files loaded, the module list is empty.
		assertFalse(modules.hasSymbolLoaded());
		assertEquals(0, modules.getModuleContexts().length);

		events.clear();
		// Loading as a program makes lib the most recently used program, also saved for the thread
		// id in the launch configuration.
		run(rm -> thread.loadProgram(lib.getPath(), rm));
		assertEquals(changed, events);
		assertEquals(lib.getPath(), modules.getModuleContexts()[0].getModuleDMData().getFile());
		assertEquals(lib.getPath(), modules.getMRUProgram());
		assertEquals(lib.getPath(), new CCSLaunchConfig(launch.getLaunchConfiguration()).getMRUProgram(thread.getId()));
	}
}
