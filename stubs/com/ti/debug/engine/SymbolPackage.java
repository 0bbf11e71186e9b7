/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine;

import com.ti.xpcom.XPCOMException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The symbols of loaded program files: a one-file package is parsed from a program file, the top-level
 * package joins the loaded ones. A program file is plain text, one item per line; blank lines and lines
 * starting with '#' are skipped; fields are separated by blanks ("..." quotes a field); numbers are
 * decimal or 0x hex; multi-byte values are little endian.
 * <pre>
 * section NAME code|data PAGE ADDRESS SIZE [BYTES]  BYTES: hex, two digits per byte, at most SIZE;
 *                                                   a program load writes them from ADDRESS
 * file COMPILATION_DIR RELATIVE_PATH [START END]    a source file; without a range, that of its functions
 * function NAME START END [RELATIVE_PATH LINE]      code [START, END) of a file; START is at LINE;
 *                                                   without a file: library code with no source
 * local NAME                                        a local of the function above
 * line ADDRESS RELATIVE_PATH LINE                   code from ADDRESS on is at LINE of the file
 * global NAME PAGE ADDRESS SIZE                     a variable; its value is read from memory
 * label NAME ADDRESS [SECTION]                      a label (default section: the one holding it)
 * entry ADDRESS                                     the PC after a program load
 * </pre>
 * The code offset moves code sections, files, functions, lines, entry and code labels; the data offset
 * moves data sections, globals and data labels.
 */
final class SymbolPackage implements ISymbolPackage {
	final String path;
	final List<SymbolPackage> parts;
	final ArrayList<Section> sections = new ArrayList<Section>();
	final ArrayList<SourceFile> files = new ArrayList<SourceFile>();
	final ArrayList<Sym> functions = new ArrayList<Sym>(), globals = new ArrayList<Sym>(), labels = new ArrayList<Sym>();
	final ArrayList<Line> lines = new ArrayList<Line>();
	Long entry;

	/** The top-level package of the given files. */
	SymbolPackage(List<SymbolPackage> files) {
		path = null;
		parts = files;
		for (SymbolPackage f : files) {
			sections.addAll(f.sections);
			this.files.addAll(f.files);
			functions.addAll(f.functions);
			globals.addAll(f.globals);
			labels.addAll(f.labels);
			lines.addAll(f.lines);
		}
	}

	private SymbolPackage(String path) {
		this.path = path;
		parts = List.of(this);
	}

	static long number(String s) {
		return s.startsWith("0x") || s.startsWith("0X") ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseLong(s);
	}

	static boolean samePath(String a, String b) {
		return a.replace('\\', '/').equals(b.replace('\\', '/'));
	}

	static Sym constant(String text, long value) {
		return new Sym('c', text, value, value, 0, 0);
	}

	static SymbolPackage parse(String path, long codeOffset, long dataOffset, SimTask task) {
		List<String> text;
		try {
			text = Files.readAllLines(Paths.get(path));
		} catch (IOException | InvalidPathException e) {
			throw new XPCOMException("Cannot read program file " + path, e);
		}
		SymbolPackage p = new SymbolPackage(path);
		ArrayList<String[]> labels = new ArrayList<String[]>();
		Sym function = null;
		Pattern field = Pattern.compile("\"([^\"]*)\"|(\\S+)");
		for (int n = 0; n < text.size(); n++) {
			ArrayList<String> f = new ArrayList<String>();
			for (Matcher m = field.matcher(text.get(n)); m.find();)
				f.add(m.group(1) != null ? m.group(1) : m.group(2));
			if (f.isEmpty() || f.get(0).startsWith("#"))
				continue;
			int size = f.size();
			try {
				switch (f.get(0) + size) {
				case "section6", "section7":
					if (!f.get(2).equals("code") && !f.get(2).equals("data"))
						throw new IllegalArgumentException();
					boolean code = f.get(2).equals("code");
					byte[] bytes = size == 7 ? HexFormat.of().parseHex(f.get(6)) : null;
					p.sections.add(new Section(f.get(1), code, (int) number(f.get(3)),
							number(f.get(4)) + (code ? codeOffset : dataOffset), (int) number(f.get(5)), bytes));
					break;
				case "file3", "file5":
					p.files.add(new SourceFile(f.get(1), f.get(2), size == 5 ? number(f.get(3)) + codeOffset : -1,
							size == 5 ? number(f.get(4)) + codeOffset : -1));
					break;
				case "function4", "function6":
					function = new Sym('f', f.get(1), number(f.get(2)) + codeOffset, number(f.get(3)) + codeOffset, 0, 0);
					p.functions.add(function);
					if (size == 6) {
						function.file = p.file(f.get(4));
						p.lines.add(new Line(function.address, function.file, (int) number(f.get(5))));
					}
					break;
				case "local2":
					function.locals.add(new Sym('v', f.get(1), 0, 0, 0, 0));
					break;
				case "line4":
					p.lines.add(new Line(number(f.get(1)) + codeOffset, p.file(f.get(2)), (int) number(f.get(3))));
					break;
				case "global5":
					long address = number(f.get(3)) + dataOffset;
					int bytesize = (int) number(f.get(4));
					p.globals.add(new Sym('g', f.get(1), address, address + bytesize, (int) number(f.get(2)), bytesize));
					break;
				case "label3", "label4":
					number(f.get(2));
					f.add(String.valueOf(n + 1));
					labels.add(f.toArray(new String[0]));
					break;
				case "entry2":
					p.entry = number(f.get(1)) + codeOffset;
					break;
				default:
					throw new IllegalArgumentException();
				}
			} catch (RuntimeException e) {
				throw new XPCOMException(path + ":" + (n + 1) + ": bad line: " + text.get(n).trim(), e);
			}
		}
		for (Section s : p.sections)
			if (s.bytes != null && s.bytes.length > s.size)
				throw new XPCOMException(path + ": section " + s.name + " has more bytes than its size");
		for (String[] f : labels) {
			long raw = number(f[2]);
			Section in = null;
			for (Section s : p.sections)
				if (f.length == 5 ? s.name.equals(f[3]) : s.holds(raw + (s.code ? codeOffset : dataOffset)))
					in = s;
			if (in == null && f.length == 5)
				throw new XPCOMException(path + ":" + f[f.length - 1] + ": unknown section " + f[3]);
			long address = raw + (in == null || in.code ? codeOffset : dataOffset);
			Sym label = new Sym('l', f[1], address, address + 1, 0, 0);
			label.section = in;
			p.labels.add(label);
		}
		ArrayList<Sym> all = new ArrayList<Sym>(p.functions);
		all.addAll(p.globals);
		all.addAll(p.labels);
		for (Sym s : all) {
			if (s.section == null)
				for (Section in : p.sections)
					if (in.holds(s.address) && (s.kind != 'g' || in.page == s.page))
						s.section = in;
			if (s.kind != 'g' && s.section != null)
				s.page = s.section.page;
			s.task = task;
		}
		for (SourceFile file : p.files)
			for (Sym fn : p.functions)
				if (file.declaredRange < 0 && fn.file == file) {
					file.start = file.start < 0 ? fn.address : Math.min(file.start, fn.address);
					file.end = Math.max(file.end, fn.end);
				}
		return p;
	}

	private SourceFile file(String relativePath) {
		for (SourceFile f : files)
			if (f.relativePath.equals(relativePath))
				return f;
		throw new IllegalArgumentException("unknown file " + relativePath);
	}

	/** A global, function or label of that name, in that order. */
	Sym find(String name) {
		for (List<Sym> list : List.of(globals, functions, labels))
			for (Sym s : list)
				if (s.name.equals(name))
					return s;
		return null;
	}

	Sym functionAt(long address) {
		for (Sym f : functions)
			if (f.holds(address))
				return f;
		return null;
	}

	/** The last line entry at or before address inside the function holding it. */
	Line lineAt(long address) {
		Sym f = functionAt(address);
		Line best = null;
		for (Line l : lines)
			if (f != null && l.address >= f.address && l.address <= address && (best == null || l.address >= best.address))
				best = l;
		return best;
	}

	@Override
	public int getNumSymbolFiles() {
		return parts.size();
	}

	@Override
	public ISymbolPackage getSymbolFileSymbolPackage(int i) {
		return i >= 0 && i < parts.size() ? parts.get(i) : null;
	}

	@Override
	public String getSymbolFileName(int i) {
		return i >= 0 && i < parts.size() ? parts.get(i).path : null;
	}

	@Override
	public int getNumSections() {
		return sections.size();
	}

	@Override
	public ISectionInfo getSectionInfo(int i) {
		return sections.get(i);
	}

	@Override
	public int getNumFiles() {
		return files.size();
	}

	@Override
	public IFileInfo getFileInfo(int i) {
		return files.get(i);
	}

	@Override
	public int getNumFunctions() {
		return functions.size();
	}

	@Override
	public IFunctionInfo getFunctionInfo(int i) {
		return functions.get(i);
	}

	@Override
	public int getNumGlobals() {
		return globals.size();
	}

	@Override
	public ISymbolInfo getGlobalInfo(int i) {
		return globals.get(i);
	}

	@Override
	public int getNumLabels() {
		return labels.size();
	}

	@Override
	public ISymbolInfo getLabelInfo(int i) {
		return labels.get(i);
	}

	@Override
	public Collection<ISymbolInfo> lookupGlobals(String name) {
		ArrayList<ISymbolInfo> found = new ArrayList<ISymbolInfo>();
		for (Sym s : globals)
			if (s.name.equals(name))
				found.add(s);
		return found;
	}

	@Override
	public ISymbolInfo lookupSymbol(BigInteger addr, int page, boolean exact) {
		long a = addr.longValue();
		for (List<Sym> list : List.of(globals, functions, labels))
			for (Sym s : list)
				if (s.page == page && (exact ? s.address == a : s.holds(a)))
					return s;
		return null;
	}

	@Override
	public IFunctionInfo lookupFunctionAddress(BigInteger addr) {
		return functionAt(addr.longValue());
	}

	@Override
	public IFileInfo lookupFileAddress(BigInteger addr) {
		long a = addr.longValue();
		for (SourceFile f : files)
			if (a >= f.start && a < f.end)
				return f;
		return null;
	}

	@Override
	public IFileInfo lookupFileName(String path) {
		for (SourceFile f : files)
			if (samePath(f.getFullPath(), path))
				return f;
		return null;
	}

	@Override
	public ISymbolInfoList lookupSymbols(BigInteger start, BigInteger end, int page) {
		ArrayList<Sym> found = new ArrayList<Sym>();
		for (List<Sym> list : List.of(globals, functions, labels))
			for (Sym s : list)
				if (s.page == page && s.address >= start.longValue() && s.address < end.longValue())
					found.add(s);
		return new ISymbolInfoList() {
			@Override
			public int getCount() {
				return found.size();
			}

			@Override
			public ISymbolInfo getItem(int i) {
				return found.get(i);
			}
		};
	}

	static final class Section implements ISectionInfo {
		final String name;
		final boolean code;
		final int page, size;
		final long address;
		final byte[] bytes;

		Section(String name, boolean code, int page, long address, int size, byte[] bytes) {
			this.name = name;
			this.code = code;
			this.page = page;
			this.address = address;
			this.size = size;
			this.bytes = bytes;
		}

		boolean holds(long a) {
			return a >= address && a < address + size;
		}

		@Override
		public boolean isCode() {
			return code;
		}

		@Override
		public boolean isData() {
			return !code;
		}

		@Override
		public BigInteger getRunLocation2() {
			return BigInteger.valueOf(address);
		}
	}

	static final class SourceFile implements IFileInfo, ISourceFileName {
		final String compilationPath, relativePath;
		final long declaredRange;
		long start, end;

		SourceFile(String compilationPath, String relativePath, long start, long end) {
			this.compilationPath = compilationPath;
			this.relativePath = relativePath;
			this.start = declaredRange = start;
			this.end = end;
		}

		@Override
		public String getName() {
			return relativePath;
		}

		@Override
		public ISourceFileName getFileFullName() {
			return this;
		}

		@Override
		public String getFileName() {
			return relativePath;
		}

		@Override
		public String getCompilationPath() {
			return compilationPath;
		}

		@Override
		public String getRelativePath() {
			return relativePath;
		}

		/** The relative path when it is absolute or there is no compilation directory. */
		@Override
		public String getFullPath() {
			boolean absolute = relativePath.startsWith("/") || relativePath.startsWith("\\") || relativePath.indexOf(':') == 1;
			String separator = compilationPath.contains("\\") && !compilationPath.contains("/") ? "\\" : "/";
			return absolute || compilationPath.isEmpty() ? relativePath
					: compilationPath.replaceAll("[/\\\\]+$", "") + separator + relativePath.replace("/", separator);
		}
	}

	static final class Line {
		final long address;
		final SourceFile file;
		final int line;

		Line(long address, SourceFile file, int line) {
			this.address = address;
			this.file = file;
			this.line = line;
		}
	}

	/**
	 * A global ('g', with location and a value read from memory), function ('f', located code whose
	 * value is its address), label ('l', a value only), local ('v', neither) or number ('c').
	 */
	static final class Sym implements ISymbolInfo, IFunctionInfo, ILValue, ILocation, IRawMemoryRange, IValue {
		final char kind;
		final String name;
		final long address, end;
		final int size;
		final ArrayList<Sym> locals = new ArrayList<Sym>();
		int page;
		SourceFile file;
		Section section;
		SimTask task;

		Sym(char kind, String name, long address, long end, int page, int size) {
			this.kind = kind;
			this.name = name;
			this.address = address;
			this.end = end;
			this.page = page;
			this.size = size;
		}

		boolean holds(long a) {
			return a >= address && a < end;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public ILValue getLValue() {
			return this;
		}

		@Override
		public ISectionInfo getSection() {
			return section;
		}

		@Override
		public IValue getLogicalStartAddress() {
			return getAddress();
		}

		@Override
		public ISourceFileName getFileFullName() {
			return file;
		}

		@Override
		public int getNumLocals() {
			return locals.size();
		}

		@Override
		public ISymbolInfo getLocalInfo(int i) {
			return locals.get(i);
		}

		@Override
		public boolean hasValue() {
			return kind != 'v';
		}

		@Override
		public IValue getValue() {
			return hasValue() ? this : null;
		}

		@Override
		public boolean hasLocation() {
			return kind == 'g' || kind == 'f';
		}

		@Override
		public ILocation getLocation() {
			return hasLocation() ? this : null;
		}

		@Override
		public boolean hasRawMemoryRange() {
			return hasLocation();
		}

		@Override
		public IRawMemoryRange getRawMemoryRange() {
			return hasLocation() ? this : null;
		}

		@Override
		public IValue getAddress() {
			return () -> new DspValue(IDspValue.Type.POINTER, address);
		}

		@Override
		public BigInteger getAddress2() {
			return BigInteger.valueOf(address);
		}

		@Override
		public int getPage() {
			return page;
		}

		@Override
		public int getAddressSize() {
			return (int) (end - address);
		}

		@Override
		public IDspValue getDspValue() {
			if (kind == 'g')
				return task.readValue(page, address, size);
			if (kind == 'c')
				return new DspValue(address == (int) address ? IDspValue.Type.INT : IDspValue.Type.LONGLONG, address);
			return new DspValue(IDspValue.Type.POINTER, address);
		}
	}
}
