/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.data.IFileLoadedEventData;
import com.ti.debug.engine.events.data.IMemoryAccessEventData;
import com.ti.debug.engine.events.data.IRefreshEventData;
import com.ti.debug.engine.events.data.IRefreshEventData.RefreshReason;
import com.ti.debug.engine.events.types.IBooleanEvent;
import com.ti.debug.engine.events.types.IBooleanEventListener;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEvent;
import com.ti.debug.engine.events.types.IStringEventListener;
import com.ti.xpcom.XPCOMException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One CPU of the simulated target: its connection, sparse memory (bytes per page, unknown memory reads
 * as 0), loaded symbols, PC and profile clock. The CPU's device properties in the .ccxml may set
 * "memoryPages" (blank-separated name[:address bits[:hidden]], default "Program:32"),
 * "minOpcodeSize" (address units per opcode unit, default 2) and "powered" (default true; an unpowered
 * CPU cannot be connected).
 */
final class SimTask implements IDspTask, ITargetConnection, ISymbolManager, IMemoryAccess, IExpressionEvaluator,
		IDisAsmManager, ITargetLocationFactory, IProfileClockManager, IProcessorInfo {
	private static final IFileLoadedEventData FILE_LOADED = new IFileLoadedEventData() {
	};

	private final String path;
	private final boolean debug;
	private final int[] processor;
	private final String[] pageNames;
	private final int[] pageBits;
	private final boolean[] pageHidden;
	private final List<Map<Long, Byte>> memory = new ArrayList<Map<Long, Byte>>();
	private final int opcodeSize;
	private final boolean powered;
	private final SimEvent<Void> connected = new SimEvent<Void>(), disconnected = new SimEvent<Void>();
	private final CopyOnWriteArrayList<User> users = new CopyOnWriteArrayList<User>();
	private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
	private volatile SymbolPackage symbols = new SymbolPackage(new ArrayList<SymbolPackage>());
	private volatile long pc;
	private volatile boolean clockEnabled;

	SimTask(String path, String isa, boolean debug, Map<String, String> deviceProperties) {
		this.path = path;
		this.debug = debug;
		processor = SimulatedTarget.familyAndType(isa);
		String[] pages = deviceProperties.getOrDefault("memoryPages", "Program:32").trim().split("\\s+");
		pageNames = new String[pages.length];
		pageBits = new int[pages.length];
		pageHidden = new boolean[pages.length];
		for (int i = 0; i < pages.length; i++) {
			String[] page = pages[i].split(":");
			pageNames[i] = page[0];
			pageBits[i] = page.length > 1 ? Integer.parseInt(page[1]) : 32;
			pageHidden[i] = page.length > 2 && page[2].equals("hidden");
			memory.add(new HashMap<Long, Byte>());
		}
		opcodeSize = Integer.parseInt(deviceProperties.getOrDefault("minOpcodeSize", "2"));
		powered = Boolean.parseBoolean(deviceProperties.getOrDefault("powered", "true"));
	}

	/** Disconnects and drops every listener (the application is deconfigured). */
	void reset() {
		status = ConnectionStatus.DISCONNECTED;
		connected.clear();
		disconnected.clear();
		for (User user : users)
			user.clear();
		users.clear();
	}

	private void refresh(RefreshReason reason) {
		IRefreshEventData data = () -> reason;
		for (User user : users)
			user.refresh.fire(data);
	}

	// memory

	private long mask(int page, long address) {
		if (page < 0 || page >= pageNames.length)
			throw new XPCOMException(path + " has no memory page " + page);
		return pageBits[page] >= 64 ? address : address & ((1L << pageBits[page]) - 1);
	}

	synchronized byte read(int page, long address) {
		Byte b = memory.get(page).get(mask(page, address));
		return b == null ? 0 : b;
	}

	synchronized void write(int page, long address, byte value) {
		memory.get(page).put(mask(page, address), value);
	}

	/** size bytes at address, little endian, as a signed value of that size. */
	IDspValue readValue(int page, long address, int size) {
		long value = 0;
		for (int i = Math.min(size, 8) - 1; i >= 0; i--)
			value = value << 8 | read(page, address + i) & 0xFF;
		return new DspValue(size <= 1 ? IDspValue.Type.CHAR : size <= 2 ? IDspValue.Type.SHORT
				: size <= 4 ? IDspValue.Type.INT : IDspValue.Type.LONGLONG, value);
	}

	// IDspTask

	@Override
	public String getFullPathName() {
		return path;
	}

	@Override
	public IDspUser createDspUser() {
		User user = new User();
		users.add(user);
		return user;
	}

	@Override
	public ITargetConnection getTargetConnection() {
		return this;
	}

	@Override
	public ISymbolManager getSymbolManager() {
		return this;
	}

	@Override
	public IProfileClockManager getProfileClockManager() {
		return this;
	}

	@Override
	public IProcessorInfo getProcessorInfo() {
		return this;
	}

	@Override
	public IDisAsmManager createDisAsmManager() {
		return this;
	}

	@Override
	public ITargetLocationFactory getLocationFactory() {
		return this;
	}

	@Override
	public IMemoryAccess getMemoryAccess() {
		return this;
	}

	@Override
	public IExpressionEvaluator getExpressionEvaluator() {
		return this;
	}

	@Override
	public ILValue evaluateExpressionInContext(String expression, long flags, String frameId) {
		// In this stub, flags and frameId are ignored, so an expression gives the same value in
		// every frame; the engine's evaluator works in the context of the given frame.
		return evaluateExpression2(expression);
	}

	/** A number, or a global, function or label of the loaded symbols. */
	@Override
	public ILValue evaluateExpression2(String expression) {
		String e = expression == null ? "" : expression.trim();
		try {
			// Only a plain number or a single symbol name is understood here, and anything else is
			// looked up as one symbol name; the engine's evaluator takes full C expressions such
			// as "x + 1".
			return SymbolPackage.constant(e, SymbolPackage.number(e));
		} catch (NumberFormatException notANumber) {
			SymbolPackage.Sym sym = symbols.find(e);
			if (sym == null)
				throw new XPCOMException("Identifier not found: " + e);
			return sym;
		}
	}

	// ITargetConnection

	@Override
	public ConnectionStatus getConnectionStatus2() {
		return status;
	}

	@Override
	public boolean disconnectCapable() {
		return true;
	}

	@Override
	public void targetConnect(IBooleanEventListener done) {
		synchronized (this) {
			if (status != ConnectionStatus.CONNECTED)
				status = ConnectionStatus.WAITING_TO_CONNECT;
		}
		SimulatedTarget.post(() -> {
			if (!powered) {
				status = ConnectionStatus.DISCONNECTED;
				disconnected.fire(null);
				done.onEvent(false);
				return;
			}
			boolean changed;
			synchronized (this) {
				changed = status != ConnectionStatus.CONNECTED;
				status = ConnectionStatus.CONNECTED;
			}
			if (changed)
				connected.fire(null);
			done.onEvent(true);
		});
	}

	/** Nothing is kept across connections, so there is nothing to restore once connected. */
	@Override
	public void restoreDebugState() {
		checkConnected();
	}

	@Override
	public ISimpleEvent onConnected() {
		return connected;
	}

	@Override
	public ISimpleEvent onDisconnected() {
		return disconnected;
	}

	// ISymbolManager

	@Override
	public ISymbolPackage getSymbolPackage() {
		return symbols;
	}

	/** Runs change on the engine thread; on success fires onNewSymbols (and onFileLoaded), then done. */
	private void changeSymbols(IStringEventListener done, boolean fileLoaded, Runnable change) {
		SimulatedTarget.post(() -> {
			String error = null;
			try {
				if (!debug)
					throw new XPCOMException(path + " cannot load programs or symbols");
				change.run();
			} catch (RuntimeException e) {
				error = e.getMessage();
			}
			if (error == null) {
				for (User user : users)
					user.newSymbols.fire(true);
				if (fileLoaded)
					for (User user : users)
						user.fileLoaded.fire(FILE_LOADED);
			}
			done.onEvent(error);
		});
	}

	private void checkConnected() {
		if (status != ConnectionStatus.CONNECTED)
			throw new XPCOMException(path + " is not connected");
	}

	/** Writes the program's section bytes, replaces the symbols and sets the PC to its entry point. */
	@Override
	public void requestFileLoad(String programPath, IStringEventListener done) {
		changeSymbols(done, true, () -> {
			checkConnected();
			SymbolPackage program = SymbolPackage.parse(programPath, 0, 0, this);
			synchronized (this) {
				for (SymbolPackage.Section s : program.sections)
					mask(s.page, s.address);
				for (SymbolPackage.Section s : program.sections)
					for (int i = 0; s.bytes != null && i < s.bytes.length; i++)
						write(s.page, s.address + i, s.bytes[i]);
				symbols = new SymbolPackage(List.of(program));
				if (program.entry != null)
					pc = program.entry;
			}
		});
	}

	@Override
	public void requestSymbolLoad(String path, IStringEventListener done) {
		requestSymbolLoadWithOffset(path, 0, 0, done);
	}

	@Override
	public void requestSymbolLoadWithOffset(String path, long codeOffset, long dataOffset, IStringEventListener done) {
		changeSymbols(done, false, () -> symbols = new SymbolPackage(List.of(SymbolPackage.parse(path, codeOffset, dataOffset, this))));
	}

	@Override
	public void requestSymbolAdd(String path, IStringEventListener done) {
		requestSymbolAddWithOffset(path, 0, 0, done);
	}

	/** Adds the file after those loaded; a file of the same path is replaced. */
	@Override
	public void requestSymbolAddWithOffset(String path, long codeOffset, long dataOffset, IStringEventListener done) {
		changeSymbols(done, false, () -> {
			SymbolPackage added = SymbolPackage.parse(path, codeOffset, dataOffset, this);
			synchronized (this) {
				ArrayList<SymbolPackage> files = new ArrayList<SymbolPackage>(symbols.parts);
				files.removeIf(f -> SymbolPackage.samePath(f.path, path));
				files.add(added);
				symbols = new SymbolPackage(files);
			}
		});
	}

	@Override
	public void requestSymbolRemove(String names, IStringEventListener done) {
		changeSymbols(done, false, () -> {
			synchronized (this) {
				ArrayList<SymbolPackage> files = new ArrayList<SymbolPackage>(symbols.parts);
				for (String name : names.split(";"))
					if (!files.removeIf(f -> SymbolPackage.samePath(f.path, name.trim())))
						throw new XPCOMException("Symbol file not loaded: " + name.trim());
				symbols = new SymbolPackage(files);
			}
		});
	}

	@Override
	public void requestSymbolUnload(IStringEventListener done) {
		changeSymbols(done, false, () -> symbols = new SymbolPackage(new ArrayList<SymbolPackage>()));
	}

	/** Compares the program's section bytes with target memory. */
	@Override
	public void requestProgramVerify(String programPath, IStringEventListener done) {
		SimulatedTarget.post(() -> {
			String error = null;
			try {
				checkConnected();
				for (SymbolPackage.Section s : SymbolPackage.parse(programPath, 0, 0, this).sections)
					for (int i = 0; s.bytes != null && i < s.bytes.length && error == null; i++)
						if (read(s.page, s.address + i) != s.bytes[i])
							error = String.format("Verification failed at 0x%X (page %d): expected 0x%02X, read 0x%02X",
									s.address + i, s.page, s.bytes[i], read(s.page, s.address + i));
			} catch (RuntimeException e) {
				error = e.getMessage();
			}
			done.onEvent(error);
		});
	}

	/** A program goes to a connected, debuggable CPU. */
	@Override
	public boolean isProgramLoadAllowed() {
		return debug && status == ConnectionStatus.CONNECTED;
	}

	@Override
	public boolean isProgramVerifyAllowed() {
		return isProgramLoadAllowed();
	}

	// IMemoryAccess

	@Override
	public IDspValue createDspValue(IDspValue.Type type, long value) {
		return new DspValue(type, value);
	}

	/** null for a page the CPU does not have. */
	@Override
	public IDspMemory createDspMemory(IDspValue address, int lengthUnits, short page) {
		if (page < 0 || page >= pageNames.length || lengthUnits < 0)
			return null;
		return new Memory(address.toAddress().longValue(), new byte[lengthUnits], page);
	}

	@Override
	public void requestMemoryRead(IDspMemory memory, IObjectEventListener<IMemoryAccessEventData> done) {
		Memory m = (Memory) memory;
		SimulatedTarget.post(() -> {
			for (int i = 0; i < m.units.length; i++)
				m.units[i] = read(m.page, m.address + i);
			done.onEvent(m);
		});
	}

	@Override
	public void requestMemoryWrite(IDspMemory memory, IObjectEventListener<IMemoryAccessEventData> done) {
		Memory m = (Memory) memory;
		SimulatedTarget.post(() -> {
			for (int i = 0; i < m.units.length; i++)
				write(m.page, m.address + i, m.units[i]);
			done.onEvent(m);
			refresh(RefreshReason.MemoryChanged);
		});
	}

	/** Target memory of one request, in bytes. */
	private static final class Memory implements IDspMemory, IMemoryAccessEventData {
		final long address;
		final byte[] units;
		final short page;

		Memory(long address, byte[] units, short page) {
			this.address = address;
			this.units = units;
			this.page = page;
		}

		@Override
		public int getLength() {
			return units.length;
		}

		@Override
		public void getDspValue(IDspValue into, int index) {
			into.assignLong(units[index] & 0xFF);
		}

		/** Element index of the value's size, little endian; a CHAR element is one unit. */
		@Override
		public void setDspValue(IDspValue value, int index) {
			int size = ((DspValue) value).type.bits / 8;
			for (int i = 0; i < size; i++)
				units[index * size + i] = (byte) (value.toLong() >> 8 * i);
		}

		@Override
		public boolean wasRequestAborted() {
			// Always false in this stub, so a request is never reported as aborted; the engine can
			// report aborted memory requests.
			return false;
		}

		@Override
		public IDspMemory getMemory() {
			return this;
		}
	}

	// IExpressionEvaluator

	@Override
	public void requestEvaluation(String expression, IObjectEventListener<IExpressionEvaluationData> done) {
		SimulatedTarget.post(() -> {
			String error = null;
			ILValue value = null;
			try {
				value = evaluateExpression2(expression);
			} catch (RuntimeException e) {
				error = e.getMessage();
			}
			String errorMessage = error;
			ILValue lValue = value;
			done.onEvent(new IExpressionEvaluationData() {
				@Override
				public String getErrorMessage() {
					return errorMessage;
				}

				@Override
				public ILValue getLValue() {
					return lValue;
				}
			});
		});
	}

	@Override
	public void requestEvaluation(String expression, IObjectEventListener<IExpressionEvaluationData> done, boolean flag) {
		requestEvaluation(expression, done);
	}

	// IDisAsmManager and ITargetLocationFactory (program memory is page 0)

	@Override
	public ITargetLocation program(BigInteger address) {
		return () -> address;
	}

	@Override
	public boolean isAddressAtPC(ITargetLocation location) {
		return location.getAddress().longValue() == pc;
	}

	@Override
	public long getMinOpcodeSize() {
		return opcodeSize;
	}

	@Override
	public boolean doesTargetSupportPatchAsm() {
		return debug;
	}

	private long opcodeAt(long address) {
		long value = 0;
		for (int i = opcodeSize - 1; i >= 0; i--)
			value = value << 8 | read(0, address + i) & 0xFF;
		return value;
	}

	@Override
	public void patchAsm(ITargetLocation location, String instruction, IObjectEventListener<IDisAsmPatchResult> done) {
		SimulatedTarget.post(() -> {
			String error = null;
			try {
				// Only ".word" followed by a number is accepted, written as opcodeSize
				// little-endian bytes; the engine assembles real target instructions, which this
				// stub answers with "Cannot assemble".
				long value = SymbolPackage.number(instruction.trim().replaceFirst("^\\.word\\s+", ""));
				for (int i = 0; i < opcodeSize; i++)
					write(0, location.getAddress().longValue() + i, (byte) (value >>> 8 * i));
			} catch (RuntimeException e) {
				error = "Cannot assemble \"" + instruction + "\": only .word <number> is known";
			}
			String errorMessage = error;
			done.onEvent(() -> errorMessage);
			if (error == null)
				refresh(RefreshReason.MemoryChanged);
		});
	}

	@Override
	public void alignAddress(ITargetLocation location, IObjectEventListener<IDisAsmAlignResult> done) {
		BigInteger address = location.getAddress();
		ITargetLocation aligned = () -> address.subtract(address.mod(BigInteger.valueOf(opcodeSize)));
		SimulatedTarget.post(() -> done.onEvent(new IDisAsmAlignResult() {
			@Override
			public int getResultCode() {
				return 1;
			}

			@Override
			public ITargetLocation getAlignedLocation() {
				return aligned;
			}
		}));
	}

	/** One ".word" line per opcode unit; with source, the file and line of the loaded line table. */
	@Override
	public void disassemble(ITargetLocation start, short count, boolean withSource, IObjectEventListener<IDisAsmResult> done) {
		long from = start.getAddress().longValue(), to = from + (count & 0xFFFF);
		SimulatedTarget.post(() -> {
			SymbolPackage syms = symbols;
			ArrayList<String> files = new ArrayList<String>();
			ArrayList<IDisAsmSourceLine> lines = new ArrayList<IDisAsmSourceLine>();
			long address = from;
			for (; address < to; address += opcodeSize) {
				long at = address, opcode = opcodeAt(address);
				SymbolPackage.Sym function = syms.functionAt(at);
				SymbolPackage.Line line = withSource ? syms.lineAt(at) : null;
				int fileIndex = -1;
				if (line != null) {
					fileIndex = files.indexOf(line.file.getFullPath());
					if (fileIndex < 0) {
						fileIndex = files.size();
						files.add(line.file.getFullPath());
					}
				}
				int index = fileIndex, lineNumber = line == null ? 0 : line.line;
				lines.add(new IDisAsmSourceLine() {
					@Override
					public BigInteger getAddress() {
						return BigInteger.valueOf(at);
					}

					@Override
					public String getOpcode() {
						return String.format("%0" + 2 * opcodeSize + "X", opcode);
					}

					@Override
					public String getInstruction() {
						// The opcode is shown as a raw ".word" of its hex digits rather than
						// decoded; the engine's disassembler gives the target's own mnemonics.
						return ".word 0x" + getOpcode();
					}

					@Override
					public String getFunctionName() {
						return function == null ? null : function.name;
					}

					@Override
					public long getOffset() {
						return function == null ? 0 : at - function.address;
					}

					@Override
					public int getSourceFileIndex() {
						return index;
					}

					@Override
					public int getSourceFileLineNumber() {
						return lineNumber;
					}
				});
			}
			long next = address;
			done.onEvent(new IDisAsmResult() {
				@Override
				public int getReturnCode() {
					return 0;
				}

				@Override
				public int getNumberOfLines() {
					return lines.size();
				}

				@Override
				public IDisAsmSourceLine getLine(int i) {
					return lines.get(i);
				}

				@Override
				public ITargetLocation getNextStartLocation() {
					return () -> BigInteger.valueOf(next);
				}

				@Override
				public int getNumberOfSourceFiles() {
					return files.size();
				}

				@Override
				public String getSourceFileName(int i) {
					return files.get(i);
				}
			});
		});
	}

	// IProfileClockManager and IProcessorInfo

	@Override
	public boolean getClockEnabled() {
		return clockEnabled;
	}

	@Override
	public void enableClock(boolean enable) {
		if (getNumClockEvents() == 0)
			throw new XPCOMException(path + " has no profile clock");
		clockEnabled = enable;
	}

	/** A debuggable CPU counts one event: its cycles. */
	@Override
	public int getNumClockEvents() {
		return debug ? 1 : 0;
	}

	@Override
	public int getTargetFamilyID() {
		return processor[0];
	}

	@Override
	public int getTargetType() {
		return processor[1];
	}

	/** One user of the task, with its own event listeners. */
	private final class User implements IDspUser {
		final SimEvent<Object> newSymbols = new SimEvent<Object>();
		final SimEvent<IFileLoadedEventData> fileLoaded = new SimEvent<IFileLoadedEventData>();
		final SimEvent<IRefreshEventData> refresh = new SimEvent<IRefreshEventData>();

		void clear() {
			newSymbols.clear();
			fileLoaded.clear();
			refresh.clear();
		}

		@Override
		public boolean capableExecutionControl() {
			return debug;
		}

		/** Sets the PC to the function "main" and halts there. */
		@Override
		public void goMain(IStringEventListener done) {
			SimulatedTarget.post(() -> {
				SymbolPackage.Sym main = symbols.functions.stream().filter(f -> f.name.equals("main")).findFirst().orElse(null);
				String error = status != ConnectionStatus.CONNECTED ? path + " is not connected"
						: main == null ? "No function main in the loaded symbols" : null;
				if (main != null && error == null) {
					pc = main.address;
					refresh(RefreshReason.TargetHalt);
				}
				done.onEvent(error);
			});
		}

		@Override
		public int getNumMemoryPages() {
			return pageNames.length;
		}

		@Override
		public String getMemoryPageName(short page) {
			mask(page, 0);
			return pageNames[page];
		}

		@Override
		public boolean isMemoryPageHidden(short page) {
			mask(page, 0);
			return pageHidden[page];
		}

		@Override
		public int addrSizeInBits(short page) {
			mask(page, 0);
			return pageBits[page];
		}

		@Override
		public IDspValue createDspValue(IDspValue.Type type, long value) {
			return new DspValue(type, value);
		}

		@Override
		public IBooleanEvent onNewSymbols() {
			return newSymbols;
		}

		@Override
		public IObjectEvent<IFileLoadedEventData> onFileLoaded() {
			return fileLoaded;
		}

		@Override
		public IObjectEvent<IRefreshEventData> onRefreshWithReason() {
			return refresh;
		}
	}
}
