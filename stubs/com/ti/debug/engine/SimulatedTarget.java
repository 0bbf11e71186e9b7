/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.debug.properties.IDebugPropertiesManager;
import com.ti.debug.properties.SimulatedProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entry point of the simulated target. An application configured with a .ccxml has one board per
 * board name and one task per CPU, named "board/cpu id"; non-debug CPUs and routers become non-debug
 * tasks. Every callback and event comes on the one engine thread, after the request has returned.
 */
public final class SimulatedTarget {
	private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Simulated debug engine");
		t.setDaemon(true);
		return t;
	});

	private SimulatedTarget() {
	}

	/** A new, unconfigured application. */
	public static IApplication createApplication() {
		return new Application();
	}

	public static IDebugPropertiesManager createPropertiesManager() {
		return new SimulatedProperties();
	}

	/** {family, type} of an ISA: its first and second number, 0 when absent ("MSP430" gives 430, 0). */
	public static int[] familyAndType(String isa) {
		Matcher m = Pattern.compile("\\d+").matcher(isa == null ? "" : isa);
		int family = m.find() ? Integer.parseInt(m.group()) : 0;
		return new int[] { family, m.find() ? Integer.parseInt(m.group()) : 0 };
	}

	/** Runs work on the engine thread. */
	static void post(Runnable work) {
		ENGINE.execute(() -> {
			try {
				work.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		});
	}

	static final class Tasks implements IDspTasks {
		final ArrayList<SimTask> list = new ArrayList<SimTask>();

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public IDspTask getItem(int i) {
			return list.get(i);
		}
	}

	static final class Board implements IDspBoard {
		final Tasks debug = new Tasks(), nonDebug = new Tasks();

		@Override
		public IDspTasks getDspTasks() {
			return debug;
		}

		@Override
		public IDspTasks getNonDebugTasks() {
			return nonDebug;
		}
	}

	static final class Application implements IApplication, IDspBoards {
		private volatile ArrayList<Board> boards = new ArrayList<Board>();
		private volatile boolean configured;

		@Override
		public ICancelable configure(String ccxmlPath, IObjectEventListener<InitializationException> done)
				throws InitializationException {
			if (configured)
				throw new InitializationException("The application is already configured", null);
			AtomicBoolean cancelled = new AtomicBoolean();
			post(() -> {
				InitializationException error = null;
				try {
					ArrayList<Board> read = read(ccxmlPath);
					if (cancelled.get())
						error = new InitializationException("Configuration cancelled", null);
					else {
						boards = read;
						configured = true;
					}
				} catch (HardwareDbException | RuntimeException e) {
					error = new InitializationException(e.getMessage(), e);
				}
				done.onEvent(error);
			});
			return () -> cancelled.set(true);
		}

		private static ArrayList<Board> read(String ccxmlPath) throws HardwareDbException {
			LinkedHashMap<String, Board> boards = new LinkedHashMap<String, Board>();
			for (SystemSetupReader.Cpu cpu : SystemSetupReader.readTargets(ccxmlPath)) {
				Board board = boards.computeIfAbsent(String.valueOf(cpu.getBoardName()), name -> new Board());
				boolean debug = !cpu.isNonDebug() && !cpu.isRouter();
				(debug ? board.debug : board.nonDebug).list.add(new SimTask(cpu.getBoardName() + "/" + cpu.getId(),
						cpu.getProcID().toStringProjectType(), debug,
						TargetConfigurationManager.INSTANCE.getDeviceProperties(ccxmlPath, cpu)));
			}
			return new ArrayList<Board>(boards.values());
		}

		@Override
		public IDspBoards getDspBoards() {
			return this;
		}

		@Override
		public int getCount() {
			return boards.size();
		}

		@Override
		public IDspBoard getItem(int i) {
			return boards.get(i);
		}

		@Override
		public boolean isConfigured() {
			return configured;
		}

		/** Disconnects every task and drops all listeners. */
		@Override
		public void deConfigure(ISimpleEventListener done) {
			post(() -> {
				for (Board board : boards) {
					board.debug.list.forEach(SimTask::reset);
					board.nonDebug.list.forEach(SimTask::reset);
				}
				boards = new ArrayList<Board>();
				configured = false;
				done.onEvent();
			});
		}
	}
}
