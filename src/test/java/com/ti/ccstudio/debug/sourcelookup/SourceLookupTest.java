/*
 * Checks how the launch's source locator maps frame addresses to source files for a Cortex M33 and
 * an MSP430 CPU sharing one workspace project. The launch method builds the whole layout once:
 * project.properties names the build artifact and the src folder, preferences name the library and
 * device library folders, and a relative container for lib2 goes into the Cortex CPU's container.
 * That container is saved into the configuration's memento before the session starts. frame turns
 * an address into the lookup context the debug UI passes, and source resolves it to a file path.
 * The last test also saves a new memento and reloads a director from it.
 */
package com.ti.ccstudio.debug.sourcelookup;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.DefaultSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.DirectorySourceContainer;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.CCSDebugMessages;
import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.example.Example;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.service.ApplicationService;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.data.SymbolSourceFileInfo;

/**
 * A workspace project owns the program (its build artifact) and holds main.c in its source folder; boot.c
 * and startup.c sit in the library and device library folders; drv/uart.c of a second symbol file (lib2)
 * was located by the user, which put a relative container into the CPU's container.
 */
public class SourceLookupTest {
	/**
	 * Board-qualified CPU ids, used both as container keys and as thread ids.
	 */
	static final String CORTEX = "Board0/CORTEX_M33_0", MSP = "Board0/MSP430_0";
	static Path root, lib, dev, usr;
	static String program, lib2;
	static ILaunchConfiguration config;
	static CCSLaunch launch;
	static ThreadDMContext cortex;

	@BeforeAll
	static void launch() throws Exception {
		Host.boot();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("srclookup");
		project.create(null);
		project.open(null);
		root = project.getLocation().toFile().toPath();
		// Ties the program written below to this project as its build artifact and makes src its
		// source folder.
		Files.writeString(root.resolve("project.properties"), "artifact=CORTEX_M33_0.txt\nsourceLookupPath=src\n");
		// These folders are siblings of the project root, so only their own containers can find
		// files there.
		lib = Files.createDirectories(root.resolveSibling("srclookup-rts"));
		dev = Files.createDirectories(root.resolveSibling("srclookup-dev"));
		usr = Files.createDirectories(root.resolveSibling("srclookup-usr/drv"));
		for (Path p : new Path[] { root.resolve("src/main.c"), lib.resolve("boot.c"), dev.resolve("startup.c"), usr.resolve("uart.c") })
			TestFiles.program(p.getParent(), p.getFileName().toString(), "/* source */");
		// main compiles in /build/app, boot in /opt/rts/src and reset in /opt/dev/src; lost names
		// src/missing.c, which no folder contains.
		program = TestFiles.program(root.resolve("Debug"), "CORTEX_M33_0.txt", "section .text code 0 0x1000 32",
				"file /build/app src/main.c", "function main 0x1000 0x1008 src/main.c 10",
				"file /opt/rts/src boot.c", "function boot 0x1008 0x1010 boot.c 1",
				"file /opt/dev/src startup.c", "function reset 0x1010 0x1018 startup.c 1",
				"file /build/app src/missing.c", "function lost 0x1018 0x1020 src/missing.c 1", "entry 0x1000").getPath();
		// A second symbol file: uart at 0x3000 with compile directory /build/lib2.
		lib2 = TestFiles.program(root, "lib2.txt", "file /build/lib2 drv/uart.c", "function uart 0x3000 0x3008 drv/uart.c 1",
				"file /build/lib2 x.c", "function x 0x3008 0x3010 x.c 1").getPath();
		File ccxml = TestFiles.ccxml(root.resolve("Debug"), "board.ccxml", "c.xml", "CORTEX_M33_0:CortexM33", "MSP430_0:MSP430");
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(CCSDebugPlugin.PLUGIN_ID);
		prefs.put(CCSSourceLookupDirector.PREF_LIBRARY_SOURCE_FOLDER, lib.toString());
		prefs.put(CCSSourceLookupDirector.PREF_DEVICE_LIBRARY_SOURCE_FOLDER, dev.toString());

		config = Example.createConfiguration("srclookup", ccxml);
		CCSSourceLookupDirector director = new CCSLaunchConfig(config).getSourceLookupDirector();
		// The context the user located: drv/uart.c of lib2 under /build/lib2. The relative
		// container maps it to usr, where uart.c sits directly.
		SymbolSourceFileInfo located = SymbolSourceFileInfo.createSymbolSourceFileInfo("/build/lib2", "drv/uart.c");
		located.setModuleName(lib2);
		CCSRelativeSourceContainer relative = new CCSRelativeSourceContainer(usr.toString());
		relative.setContext(located);
		director.getCPUSpecificContainer(CORTEX).addSourceContainers(new ISourceContainer[] { relative }, false);
		// The memento must be saved before launch so the session's locator has the relative
		// container.
		config = save(director);

		launch = Example.launch(config, "debug");
		ApplicationService app = Example.service(launch);
		// Picks the Cortex CPU by id rather than by position.
		cortex = Arrays.stream(Example.<ThreadDMContext[]>query(launch, app::getCpuBeingDebugged))
				.filter(t -> t.getId().equals(CORTEX)).findFirst().get();
		// Loads lib2 at zero offset so 0x3000 resolves to uart.
		Example.<Object>query(launch, rm -> cortex.addSymbol(lib2, BigInteger.ZERO, BigInteger.ZERO, rm));
	}

	@AfterAll
	static void terminate() throws Exception {
		launch.terminate();
	}

	static ILaunchConfiguration save(CCSSourceLookupDirector director) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
		// The director's containers persist only through this memento attribute.
		wc.setAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, director.getMemento());
		return wc.doSave();
	}

	static ISymbolLookupContext frame(long address) {
		return (ISymbolLookupContext) cortex.getModulesDMContext().createSourceLookupContextByAddress(BigInteger.valueOf(address));
	}

	/** The file the launch's locator finds for the frame at the address, as the debug UI asks. */
	static Path source(long address) {
		Object found = launch.getSourceLocator().getSourceElement(frame(address));
		// Workspace files come back as resources and others as storages; both are turned into OS
		// paths for comparison.
		return Path.of(found instanceof IResource ? ((IResource) found).getLocation().toOSString()
				: ((IStorage) found).getFullPath().toOSString());
	}

	@Test
	void findsTheFrameSourceThroughEachContainerKind() {
		assertEquals(root.resolve("src/main.c"), source(0x1000)); // products: the program's project, its source path
		assertEquals(lib.resolve("boot.c"), source(0x1008)); // library folder
		assertEquals(dev.resolve("startup.c"), source(0x1010)); // device library folder
		assertEquals(usr.resolve("uart.c"), source(0x3000)); // relative: /build/lib2 mapped to the user's folder
		// main.c lies inside the project, so it is found as a workspace resource.
		assertTrue(launch.getSourceLocator().getSourceElement(frame(0x1000)) instanceof IResource);
	}

	@Test
	void missingFileAndOtherCpuGiveFileNotFound() throws Exception {
		CCSDsfSourceLookupDirector director = launch.getSourceLocator();
		// No container has src/missing.c, so the lookup throws with the combined path;
		// getSourceElement gives null instead.
		CoreException e = assertThrows(CoreException.class, () -> director.findSourceElements(frame(0x1018)));
		assertEquals(NLS.bind(CCSDebugMessages.Source_locator_file_not_found, "/build/app/src/missing.c"), e.getMessage());
		assertNull(director.getSourceElement(frame(0x1018)));

		// With the thread id set to the MSP430, the Cortex container won't serve the context, and
		// the MSP430 container has no mapping for /build/lib2.
		SymbolSourceFileInfo otherCpu = (SymbolSourceFileInfo) frame(0x3000);
		otherCpu.setThreadId(MSP);
		assertEquals(0, director.getCPUSpecificContainer(CORTEX).findSourceElementsFromContext(otherCpu).length);
		e = assertThrows(CoreException.class, () -> director.findSourceElements(otherCpu));
		assertEquals(NLS.bind(CCSDebugMessages.Source_locator_file_not_found, "/build/lib2/drv/uart.c"), e.getMessage());
	}

	/** Two symbol files are loaded: the match must name the second one, where the file is. */
	@Test
	void reverseSearchGivesTheFileRelativeToItsSymbolFile() {
		// Goes from a file on disk back to its symbol-file entry; uart.c is only in lib2, so the
		// match names lib2, not the program.
		ReverseSearchPathManager manager = new ReverseSearchPathManager(cortex, usr.resolve("uart.c").toString());
		SymbolSourceFileInfo info = manager.getRealtiveSourceFile();
		assertEquals("/build/lib2/drv/uart.c", info.getCombinedFileName());
		assertEquals(lib2, info.getModuleName());
		assertEquals(CORTEX, info.getThreadId());
		assertEquals(lib2, manager.getMatchedFileInfo().get(0).getModuleName());

		// A combined compile path is matched as well.
		info = new ReverseSearchPathManager(cortex, "/build/lib2/x.c").getRealtiveSourceFile();
		assertEquals(lib2, info.getModuleName());
		// main.c belongs to the program's symbols.
		assertEquals(program, new ReverseSearchPathManager(cortex, root.resolve("src/main.c").toString())
				.getRealtiveSourceFile().getModuleName());
	}

	@Test
	void newCpuContainersHoldTheDefaultsAndTheMementoRoundTrips() throws Exception {
		// Built from the configuration saved in launch, so it already holds the Cortex relative
		// container.
		CCSSourceLookupDirector director = new CCSLaunchConfig(config).getSourceLookupDirector();
		ICPUSpecificContainer msp = director.getCPUSpecificContainer(MSP);
		ISourceContainer[] defaults = msp.getSourceContainers();
		// A CPU with no saved containers gets these four defaults in this order.
		assertArrayEquals(new Class<?>[] { DefaultSourceContainer.class, CCSProductsSourceContainer.class,
				CCSDeviceLibraryContainer.class, CCSLibrarySourceContainer.class },
				Arrays.stream(defaults).map(Object::getClass).toArray());
		CPUSpecificContainer cpu = (CPUSpecificContainer) msp;
		assertTrue(Arrays.stream(defaults).allMatch(cpu::isDefaultsChildContainer));

		ISourceContainer mapping = new ModuleMappingSourceContainer(new org.eclipse.core.runtime.Path(lib2),
				new ISourceContainer[] { new DirectorySourceContainer(usr.toFile(), true) });
		// The mapping goes ahead of the defaults, as index 0 after the round trip shows.
		msp.addSourceContainers(new ISourceContainer[] { mapping }, true);
		assertFalse(cpu.isDefaultsChildContainer(mapping));
		String memento = director.getMemento();
		config = save(director);

		CCSSourceLookupDirector restored = new CCSLaunchConfig(config).getSourceLookupDirector();
		// Saving and restoring gives back the identical memento.
		assertEquals(memento, restored.getMemento());
		assertTrue(restored.getCPUSpecificContainer(MSP).getSourceContainers()[0] instanceof ModuleMappingSourceContainer);
		ISourceContainer[] cortexChildren = restored.getCPUSpecificContainer(CORTEX).getSourceContainers();
		// The Cortex relative container is still last and keeps both its module path and the
		// user's folder.
		CCSRelativeSourceContainer relative = (CCSRelativeSourceContainer) cortexChildren[cortexChildren.length - 1];
		assertEquals(lib2, relative.getModulePath());
		assertEquals(usr.toString(), relative.getUserPath());

		// Setting the defaults array replaces the list, so the mapping is gone.
		restored.getCPUSpecificContainer(MSP).setSourceContainers(defaults);
		assertEquals(defaults.length, restored.getCPUSpecificContainer(MSP).getSourceContainers().length);
	}
}
