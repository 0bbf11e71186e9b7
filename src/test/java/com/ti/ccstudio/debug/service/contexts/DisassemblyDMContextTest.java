/*
 * Drives the disassembly context of a simulated CPU through a real launch. It covers instruction
 * and mixed source listings, opcode alignment, patching, and the view refreshes these trigger.
 * Program bytes 01..08 sit at 0x1000, with main over 0x1000..0x1008 and main2 from 0x1008, so each
 * expected listing can be traced by hand. Every asynchronous call goes through Example.query,
 * which waits for the request monitor and surfaces failures as ExecutionException.
 */
package com.ti.ccstudio.debug.service.contexts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.MemoryByte;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.TestFiles;
import com.ti.ccstudio.debug.example.Example;
import com.ti.ccstudio.debug.example.HeadlessUIDelegate;
import com.ti.ccstudio.debug.example.Host;
import com.ti.ccstudio.debug.launch.CCSLaunch;

public class DisassemblyDMContextTest {
	@BeforeAll
	static void boot() throws Exception {
		Host.boot();
	}

	static BigInteger at(int address) {
		return BigInteger.valueOf(address);
	}

	/** Refreshes of the views once the engine's events so far are delivered (a read queues behind them). */
	static int refreshes(CCSLaunch launch, ThreadDMContext thread) throws Exception {
		// A one-byte read at address 0 on page 0 serves only as a barrier; its result is ignored.
		Example.<MemoryByte[]>query(launch, rm -> thread.getMemoryDMContext().getMemory(new Addr64("0"), (short) 0, 0, 1, 1, rm));
		return HeadlessUIDelegate.refreshCount;
	}

	@Test
	void disassembleAndPatch() throws Exception {
		Path dir = Files.createTempDirectory("dasm");
		File ccxml = TestFiles.ccxml(dir, "d.ccxml", "c.xml", "CPU0:CortexM33");
		File program = TestFiles.program(dir, "CPU0.txt", "section .text code 0 0x1000 8 0102030405060708",
				"file /w src/main.c", "function main 0x1000 0x1008 src/main.c 10", "line 0x1004 src/main.c 12",
				"function main2 0x1008 0x100c src/main.c 20", "entry 0x1000");
		CCSLaunch launch = Example.launch(Example.createConfiguration("dasm", ccxml), "debug");
		try {
			ThreadDMContext thread = Example.<ThreadDMContext[]>query(launch, Example.service(launch)::getCpuBeingDebugged)[0];
			DisassemblyDMContext dasm = thread.getDisassemblyDMContext();

			// The range end 0x100A is not listed, leaving three 2-byte words at 0x1004, 0x1006 and
			// 0x1008. Bytes 05 06 read little-endian give 0x0605. 0x1008 lies past the eight
			// section bytes, at offset 0 of main2, and reads as 0x0000.
			IInstruction[] lines = Example.<IInstruction[]>query(launch, rm -> dasm.getInstructions(at(0x1004), at(0x100A), rm));
			assertEquals("[1004 main+4 .word 0x0605, 1006 main+6 .word 0x0807, 1008 main2+0 .word 0x0000]", Arrays.toString(
					Arrays.stream(lines).map(i -> i.getAdress().toString(16) + " " + i.getFuntionName() + "+" + i.getOffset() + " " + i.getInstruction()).toArray()));

			IMixedInstruction[] mixed = Example.<IMixedInstruction[]>query(launch, rm -> dasm.getMixedInstructions(at(0x1000), at(0x1008), rm));
			assertEquals("[/w/src/main.c:10 2, /w/src/main.c:12 2]", Arrays.toString(Arrays.stream(mixed)
					.map(m -> m.getFileName() + ":" + m.getLineNumber() + " " + m.getInstructions().length).toArray()));

			// With a 2-byte minimum opcode size, 0x1003 aligns down to 0x1002.
			assertEquals(at(0x1002), Example.<BigInteger>query(launch, rm -> dasm.alignOpcode(at(0x1003), rm)));
			// After launch the PC is at the entry point 0x1000.
			assertTrue(dasm.isAddressAtPC(at(0x1000)));
			assertFalse(dasm.isAddressAtPC(at(0x1002)));
			assertEquals(2, dasm.getMinOpcodeSize());
			assertTrue(dasm.canPatchAssembly());

			// Baseline count taken before the patch, so later checks compare relative refreshes.
			int refreshed = refreshes(launch, thread);
			Example.<Object>query(launch, rm -> dasm.patchAssembly(at(0x1002), ".word 0xABCD", rm));
			assertEquals(".word 0xABCD", Example.<IInstruction[]>query(launch, rm -> dasm.getInstructions(at(0x1002), at(0x1004), rm))[0].getInstruction());
			assertEquals(refreshed + 1, refreshes(launch, thread), "patching refreshes the views");

			// a halt refreshes the views only the first time after a program load
			Example.<Object>query(launch, rm -> thread.loadProgram(program.getPath(), rm));
			Example.<Object>query(launch, rm -> thread.runToMain(rm));
			// One refresh more than after the patch: the first halt after loading the program.
			assertEquals(refreshed + 2, refreshes(launch, thread));
			Example.<Object>query(launch, rm -> thread.runToMain(rm));
			assertEquals(refreshed + 2, refreshes(launch, thread));

			// Text the assembler rejects fails the request monitor, with a message starting
			// "Cannot assemble".
			ExecutionException e = assertThrows(ExecutionException.class,
					() -> Example.<Object>query(launch, rm -> dasm.patchAssembly(at(0x1002), "nop", rm)));
			assertTrue(e.getMessage().startsWith("Cannot assemble"), e.getMessage());
			// Listing by source file and line fails with status code 10004, for plain and mixed
			// listings alike.
			e = assertThrows(ExecutionException.class, () -> Example.<IInstruction[]>query(launch, rm -> dasm.getInstructions("main.c", 10, 2, rm)));
			assertEquals(10004, ((CoreException) e.getCause()).getStatus().getCode());
			e = assertThrows(ExecutionException.class, () -> Example.<IMixedInstruction[]>query(launch, rm -> dasm.getMixedInstructions("main.c", 10, 2, rm)));
			assertEquals(10004, ((CoreException) e.getCause()).getStatus().getCode());
		} finally {
			launch.terminate();
		}
	}
}
