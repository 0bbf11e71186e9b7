/*
 * Exercises the memory context of one launched CPU: raw byte reads and writes by address, page and
 * word size, and requests through the memory server that format values as text. It also covers
 * tiled reads and the replacement of the server when the target connects. One launch is shared by
 * all tests through static fields. Each test therefore writes to its own addresses and leaves the
 * data at 0x2000..0x2007 untouched for the reads that expect it. A View listener attached to every
 * new DSF session records, once, what a view sees before the target connects. The last test
 * terminates the launch, so the order annotation keeps it after the others.
 */
package com.ti.ccstudio.debug.service.contexts;

import static com.ti.ccstudio.debug.memoryserver.enums.EnumDspValueType.*;
import static com.ti.ccstudio.debug.memoryserver.enums.EnumStringFormatStyle.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.MemoryByte;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.example.Example;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.internal.memory.CCSMemoryBlockRetrieval;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.memoryserver.MemoryRequestParameters;
import com.ti.ccstudio.debug.memoryserver.TileConversionParameters;
import com.ti.ccstudio.debug.memoryserver.enums.EnumDspValueType;
import com.ti.ccstudio.debug.memoryserver.enums.EnumMemoryRequestErrorCodes;
import com.ti.ccstudio.debug.memoryserver.enums.EnumStringFormatStyle;
import com.ti.ccstudio.debug.memoryserver.interfaces.IMemoryRequestClient;
import com.ti.ccstudio.debug.memoryserver.interfaces.IMemoryServer;
import com.ti.ccstudio.debug.memoryserver.interfaces.ITiledMemoryRequestClient;
import com.ti.ccstudio.debug.service.events.StateChangedEvent;
import com.ti.debug.engine.ITargetConnection.ConnectionStatus;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MemoryDMContextTest {
	/**
	 * Set up once in launch() and used by every test.
	 */
	static CCSLaunch launch;
	static ThreadDMContext thread;
	static MemoryDMContext memory;
	/** What a view saw when it first asked for the memory server, before the target connected. */
	static final List<Object> seen = new ArrayList<Object>();
	/**
	 * Set false on the first state change, so View records only once across all sessions.
	 */
	static boolean armed = true;

	/** A view: asks for the memory server as soon as the CPU shows up, and follows server changes. */
	public static class View {
		/**
		 * Records the connection status and the current server, then registers the change listener
		 * before setting the proxy. The asserted order of seen is therefore: status, first server,
		 * proxy thread on set, proxy thread on re-acquire, old server, new server.
		 */
		@DsfServiceEventHandler
		public void stateChanged(StateChangedEvent e) {
			if (armed) {
				MemoryDMContext m = e.getDMContext().getMemoryDMContext();
				armed = false;
				seen.add(e.getDMContext().getTask().getTargetConnection().getConnectionStatus2());
				seen.add(m.getMemoryServer());
				m.registerMemoryServerChange((oldServer, newServer) -> seen.addAll(List.of(oldServer, newServer)));
				m.setMemoryServerProxy(t -> seen.add(t));
			}
		}
	}

	/** The request client a view hands in; the result is the text of what it was told. */
	static class Client implements IMemoryRequestClient, ITiledMemoryRequestClient {
		/**
		 * Completed by the first callback; later callbacks leave the first text in place.
		 */
		final CompletableFuture<String> result = new CompletableFuture<String>();

		/**
		 * Values as the server formatted them, such as "[0x002A, 0x0000]".
		 */
		public void memoryRead(long id, long address, String[] values) { result.complete(Arrays.toString(values)); }
		/**
		 * next is the address after the written value, in hex without a prefix.
		 */
		public void memoryWritten(long address, long next) { result.complete("next " + Long.toHexString(next)); }
		public void memoryRequestFailed(long id, long address, String error) { result.complete("failed"); }
		public void tileRead(long id, String[][] rows) { result.complete(Arrays.deepToString(rows)); }
		public void tileRequestFailed(long id, String error) { result.complete("failed"); }

		/**
		 * Fails with a TimeoutException if no callback arrives within five seconds.
		 */
		String get() throws Exception {
			return result.get(5, TimeUnit.SECONDS);
		}
	}

	@BeforeAll
	static void launch() throws Exception {
		Host.boot();
		// Attaches View to each session as it starts, so it sees the launch's first state change.
		DsfSession.addSessionStartedListener(s -> s.addServiceEventListener(new View(), null));
		Path dir = Files.createTempDirectory("memory");
		// The memoryPages property defines three pages, with IO marked hidden; program() writes
		// the text as given, here a .ccxml.
		File ccxml = TestFiles.program(dir, "m.ccxml", "<targetConfiguration><connection file=\"c.xml\"><board name=\"B\">",
				"<cpu id=\"CPU0\" name=\"CPU0\" isa=\"CortexM33\"><property name=\"memoryPages\" value=\"Program Data:16 IO:16:hidden\"/></cpu>",
				"</board></connection></targetConfiguration>");
		// Code bytes 01..08 at 0x1000, and data bytes 2A 00 00 00 00 00 C0 3F at 0x2000, with
		// counter over the first four of them.
		TestFiles.program(dir, "CPU0.txt", "section .text code 0 0x1000 8 0102030405060708",
				"section .data data 0 0x2000 8 2a0000000000c03f", "global counter 0 0x2000 4", "entry 0x1000");
		launch = Example.launch(Example.createConfiguration("memory", ccxml), "debug");
		thread = Example.<ThreadDMContext[]>query(launch, Example.service(launch)::getCpuBeingDebugged)[0];
		memory = thread.getMemoryDMContext();
	}

	@AfterAll
	static void terminate() throws Exception {
		// Guarded because the last test has already terminated the launch.
		if (!launch.isTerminated()) launch.terminate();
	}

	/**
	 * Reads count one-byte words; the address is passed as a decimal string built from the int.
	 */
	static byte[] read(int address, int page, int offset, int count) throws Exception {
		MemoryByte[] bytes = Example.<MemoryByte[]>query(launch,
				rm -> memory.getMemory(new Addr64(Integer.toString(address)), (short) page, offset, 1, count, rm));
		byte[] values = new byte[bytes.length];
		for (int i = 0; i < values.length; i++) values[i] = bytes[i].getValue();
		return values;
	}

	static MemoryRequestParameters params(EnumDspValueType type, EnumStringFormatStyle style) {
		return new MemoryRequestParameters(type, style, 0);
	}

	/** Runs a memory server request; the text of what the client was told. */
	static String request(BiConsumer<Client, DataRequestMonitor<Object>> request) throws Exception {
		// Each request gets a fresh client, since a client keeps only its first answer.
		Client client = new Client();
		// Waits for the request monitor first, then for the client's callback.
		Example.query(launch, rm -> request.accept(client, rm));
		return client.get();
	}

	@Test
	void readAndWriteTargetMemory() throws Exception {
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, read(0x1000, 0, 0, 8));
		// Word size 1 and count 2: bytes AA and 55 go to 0x2010 and 0x2011.
		Example.<Object>query(launch, rm -> memory.setMemory(new Addr64("0x2010"), (short) 0, 0, 1, 2, new byte[] { (byte) 0xAA, 0x55 }, rm));
		// Read from 0x200F, so the zero bytes on either side show the write stayed in range.
		assertArrayEquals(new byte[] { 0, (byte) 0xAA, 0x55, 0 }, read(0x200F, 0, 0, 4));
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x55 }, read(0x2000, 0, 0x10, 2), "offset is added to the address");
		// Word size 2 and count 2 write four bytes starting at 0x2040.
		Example.<Object>query(launch, rm -> memory.setMemory(new Addr64("0x2040"), (short) 0, 0, 2, 2, new byte[] { 1, 2, 3, 4 }, rm));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, read(0x2040, 0, 0, 4), "two words of two bytes");

		// Page names come from memoryPages in order, so Data has index 1 and IO, marked hidden,
		// has index 2.
		assertArrayEquals(new String[] { "Program", "Data", "IO" }, thread.getMemorySpaces());
		assertEquals(1, thread.getMemoryPageIndex("Data"));
		assertTrue(thread.isMemoryPageHidden(2) && !thread.isMemoryPageHidden(1));
		// A write to 0x1000 on page 1 leaves page 0 unchanged: page 1 reads 9, page 0 still reads
		// 1.
		Example.<Object>query(launch, rm -> memory.setMemory(new Addr64("0x1000"), (short) 1, 0, 1, 1, new byte[] { 9 }, rm));
		assertArrayEquals(new byte[] { 9, 1 }, new byte[] { read(0x1000, 1, 0, 1)[0], read(0x1000, 0, 0, 1)[0] });
	}

	@Test
	void readThroughMemoryServer() throws Exception {
		// Bytes 2A 00 00 00 00 00 C0 3F read as little-endian 16-bit words give 0x002A, 0x0000,
		// 0x0000 and 0x3FC0.
		assertEquals("[0x002A, 0x0000, 0x0000, 0x3FC0]", request((c, rm) -> memory.getMemory(new Addr64("0x2000"), 4,
				params(DSP_16BIT, C_STYLE_HEX), c, rm)));
		// As two floats, 0x0000002A is the denormal 42 × 2^-149 ≈ 5.9E-44, and 0x3FC00000 is 1.5.
		assertEquals("[5.9E-44, 1.5]", request((c, rm) -> memory.getMemory(new Addr64("0x2000"), 2,
				params(DSP_IEEE_FLOAT, REAL), c, rm)));
	}

	@Test
	void readTilesThroughMemoryServer() throws Exception {
		// the tile starts at the address of its parameters: rows of 2 values, 4 values apart
		TileConversionParameters tile = new TileConversionParameters(0x1000, 2, 2, 4);
		// 8-bit values: row 1 is bytes 01 02, and row 2 starts four values on, at 05 06.
		assertEquals("[[01h, 02h], [05h, 06h]]", request((c, rm) -> memory.getTiledMemory(new Addr64("0x1000"), 8,
				params(DSP_8BIT, TI_STYLE_HEX), tile, c, rm)));
		// 16-bit values: row 1 is 0x0201 = 513 and 0x0403 = 1027. Row 2 starts four values, or 8
		// bytes, on at 0x1008, past the section, and reads as zeros.
		assertEquals("[[513, 1027], [0, 0]]", request((c, rm) -> memory.getTiledMemory(new Addr64("0x1000"), 8,
				params(DSP_16BIT, UNSIGNED_INTEGER), tile, c, rm)));
	}

	@Test
	void writeThroughMemoryServer() throws Exception {
		// 0xBEEF as a 16-bit word is stored as EF BE; the next address is 0x2020 + 2.
		assertEquals("next 2022", request((c, rm) -> memory.setMemory(new Addr64("0x2020"), "0xBEEF",
				params(DSP_16BIT, C_STYLE_HEX), c, rm)));
		assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xBE }, read(0x2020, 0, 0, 2));
		// -2.5 is 0xC0200000, stored as 00 00 20 C0; next is 0x2024 + 4 = 0x2028.
		assertEquals("next 2028", request((c, rm) -> memory.setMemory(new Addr64("0x2024"), "-2.5",
				params(DSP_IEEE_FLOAT, REAL), c, rm)));
		assertArrayEquals(new byte[] { 0, 0, 0x20, (byte) 0xC0 }, read(0x2024, 0, 0, 4));
		// not a number: evaluated as an expression (the value of counter) and written
		assertEquals("next 202c", request((c, rm) -> memory.setMemory(new Addr64("0x2028"), "counter",
				params(DSP_32BIT, SIGNED_INTEGER), c, rm)));
		// counter still holds 42 from the data section, written here as a 32-bit little-endian
		// word.
		assertArrayEquals(new byte[] { 42, 0, 0, 0 }, read(0x2028, 0, 0, 4));
	}

	@Test
	void memoryServerIsReacquiredWhenTheTargetConnects() throws Exception {
		// The server in use now, after the target connected during the launch.
		IMemoryServer server = memory.getMemoryServer();
		// View filled seen during the launch in @BeforeAll; its first entry is a status other than
		// CONNECTED.
		assertNotEquals(ConnectionStatus.CONNECTED, seen.get(0));
		assertEquals(List.of(thread, thread), seen.subList(2, 4), "proxy updated when set and when re-acquired");
		assertEquals(List.of(seen.get(1), server), seen.subList(4, 6), "listeners told of the new server");
		// The first server was replaced, and the replaced one refuses requests as disposed.
		assertNotSame(seen.get(1), server);
		assertEquals(EnumMemoryRequestErrorCodes.MEMORY_SERVER_DISPOSED, ((IMemoryServer) seen.get(1)).requestTargetMemoryRead(
				memory, 0x1000, 1, params(DSP_8BIT, C_STYLE_HEX), new Client(), null, new long[1], new String[1]));
		// The supported views include the float format used in the reads above.
		assertTrue(memory.getSupportedMemoryViews().stream().anyMatch(v -> v.getName().equals("32-Bit IEEE Float Real")));
	}

	@Test
	void failures() throws Exception {
		// Page 7 is not among the three pages, so the read fails with status code 10004.
		ExecutionException e = assertThrows(ExecutionException.class, () -> read(0x1000, 7, 0, 1));
		assertEquals(10004, ((CoreException) e.getCause()).getStatus().getCode());
		Client client = new Client();
		// An unresolvable symbol fails the monitor with the creation error, and the client is
		// never called back.
		e = assertThrows(ExecutionException.class, () -> Example.query(launch, rm -> memory.setMemory(new Addr64("0x2030"),
				"no_such_symbol", params(DSP_32BIT, C_STYLE_HEX), client, rm)));
		assertEquals(10004, ((CoreException) e.getCause()).getStatus().getCode());
		assertEquals("MEMORY_ACCESS_REQUEST_CREATION_FAILED", e.getMessage());
		assertFalse(client.result.isDone());
		// With 7 instead of 0 as the third argument, the request is accepted but the client is
		// told it failed.
		assertEquals("failed", request((c, rm) -> memory.getMemory(new Addr64("0x1000"), 1,
				new MemoryRequestParameters(DSP_8BIT, C_STYLE_HEX, 7), c, rm)));
	}

	/** Last: the memory blocks of the thread's retrieval are saved in the launch configuration at shutdown. */
	@Test
	@Order(Integer.MAX_VALUE)
	void memoryBlocksSavedAtShutdown() throws Exception {
		// The thread and the launch hand out the same retrieval instance.
		Object retrieval = thread.getAdapter(IMemoryBlockRetrieval.class);
		assertTrue(retrieval instanceof CCSMemoryBlockRetrieval);
		assertSame(retrieval, launch.getAdapter(IMemoryBlockRetrieval.class));
		// a memory monitor of the view, at 0x2000, kept by the platform for this retrieval
		IMemoryBlock block = (IMemoryBlock) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMemoryBlock.class },
				(p, m, a) -> switch (m.getName()) {
					// getAdapter ties the block to this retrieval and getStartAddress gives the
					// saved address. hashCode and equals are fixed so the manager can hold the
					// block in collections, and every other method answers null.
					case "getAdapter" -> retrieval;
					case "getStartAddress" -> 0x2000L;
					case "hashCode" -> 0;
					case "equals" -> p == a[0];
					default -> null;
				});
		DebugPlugin.getDefault().getMemoryBlockManager().addMemoryBlocks(new IMemoryBlock[] { block });
		launch.terminate(); // returns once launching is allowed again, before the shutdown completes
		List<String> saved = List.of();
		// Polls up to 50 times, 100 ms apart, about five seconds, since the attribute is written
		// after terminate returns.
		for (int i = 0; i < 50 && saved.isEmpty(); i++, Thread.sleep(100))
			saved = launch.getLaunchConfiguration().getAttribute(DsfMemoryBlockRetrieval.ATTR_MEMORY_BLOCKS, List.of());
		// The start address is saved as a hex string.
		assertEquals(List.of("0x2000"), saved);
	}
}
