/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import java.math.BigInteger;

/**
 * A breakpoint the simulated engine resolved against a task's loaded program when it was made. The
 * location is a number (an address; page 0 unless a symbol there says otherwise), "FILE, line N" (the
 * code of a source line; FILE is a source file's full or relative path) or the name of a global,
 * function or label. It has one location, holding the address, the function that contains it and its
 * source line, as far as the program tells them; none when the program does not know the location.
 */
public final class SimBreakpoint implements IBreakpoint, IBreakpointLocations, IBreakpointLocation {
	private char kind;
	private Long address;
	private int page;
	private String symbol;
	private SymbolPackage.Line line;

	public SimBreakpoint(IDspTask task, String location) {
		SymbolPackage symbols = (SymbolPackage) task.getSymbolManager().getSymbolPackage();
		int comma = location.lastIndexOf(", line ");
		SymbolPackage.Sym sym = null;
		try {
			address = SymbolPackage.number(location);
			kind = 'a';
		} catch (NumberFormatException notANumber) {
			if (comma > 0) {
				kind = 's';
				String file = location.substring(0, comma);
				int n = Integer.parseInt(location.substring(comma + 7).trim());
				for (SymbolPackage.Line l : symbols.lines)
					if (l.line == n && (SymbolPackage.samePath(l.file.getFullPath(), file)
							|| SymbolPackage.samePath(l.file.relativePath, file)) && (line == null || l.address < line.address))
						line = l;
				address = line == null ? null : line.address;
			} else {
				kind = 'y';
				sym = symbols.find(location);
				address = sym == null ? null : sym.address;
				symbol = sym == null ? null : sym.name;
			}
		}
		if (address == null)
			return;
		SymbolPackage.Sym function = symbols.functionAt(address);
		if (sym == null && function != null) {
			symbol = function.name;
			sym = function;
		}
		if (sym != null)
			page = sym.page;
		if (line == null)
			line = symbols.lineAt(address);
	}

	@Override
	public IBreakpointLocations getLocations() {
		return this;
	}

	@Override
	public int getCount() {
		return address == null ? 0 : 1;
	}

	@Override
	public IBreakpointLocation getItem(int i) {
		return this;
	}

	@Override
	public boolean isSymbolicBased() {
		return kind == 'y';
	}

	@Override
	public boolean isSourceBased() {
		return kind == 's';
	}

	@Override
	public boolean isAddressBased() {
		return kind == 'a';
	}

	@Override
	public boolean hasSourceLocation() {
		return line != null;
	}

	@Override
	public String getSourceLocation(int[] lineOut, String[] modifiedLineOut) {
		lineOut[0] = line.line;
		return line.file.getFullPath();
	}

	@Override
	public boolean hasSymbolicLocation() {
		return symbol != null;
	}

	@Override
	public String getSymbolicLocation(long flags) {
		return symbol;
	}

	@Override
	public boolean hasAddressLocation() {
		return true;
	}

	@Override
	public ITargetLocation getAddressLocation2(long flags) {
		BigInteger value = BigInteger.valueOf(address);
		return () -> value;
	}

	@Override
	public int getPage() {
		return page;
	}
}
