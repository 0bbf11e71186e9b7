package com.ti.ccstudio.debug.service.data;

import com.ti.ccstudio.debug.sourcelookup.ISymbolLookupContext;
import com.ti.debug.engine.IFileInfo;
import com.ti.debug.engine.IFunctionInfo;
import com.ti.debug.engine.ISourceFileName;
import com.ti.debug.engine.ISymbolPackage;

import java.math.BigInteger;

/**
 * One source file as the symbols know it: compilation directory, name relative to it, the symbol
 * file (module) that lists it and the thread that loaded that module.
 */
public class SymbolSourceFileInfo implements ISymbolLookupContext {
	private final String dirName;
	private final String fileName;
	private String moduleName;
	private String threadId;

	private SymbolSourceFileInfo(String dirName, String fileName) {
		this.dirName = dirName;
		this.fileName = fileName;
	}

	/** Source file fileIndex of a symbol file's package, or null. */
	public static SymbolSourceFileInfo createSymbolSourceFileInfo(ISymbolPackage pkg, int fileIndex,
			String moduleName, String threadId) {
		return pkg == null ? null : createSymbolSourceFileInfo(pkg.getFileInfo(fileIndex), moduleName, threadId);
	}

	/** The source file of the function at address, or null; module and thread are set later. */
	public static SymbolSourceFileInfo createSymbolSourceFileInfo(IFunctionInfo info, BigInteger address) {
		return info == null ? null : create(info.getFileFullName(), null, null);
	}

	/** The given source file, or null if info is null. */
	public static SymbolSourceFileInfo createSymbolSourceFileInfo(IFileInfo info, String moduleName,
			String threadId) {
		return info == null ? null : create(info.getFileFullName(), moduleName, threadId);
	}

	/** A source file from its directory and relative name; null without a name. */
	public static SymbolSourceFileInfo createSymbolSourceFileInfo(String dirName, String fileName) {
		if (fileName == null || fileName.length() == 0)
			return null;
		return new SymbolSourceFileInfo(dirName == null ? "" : dirName, fileName);
	}

	private static SymbolSourceFileInfo create(ISourceFileName name, String moduleName, String threadId) {
		if (name == null)
			return null;
		SymbolSourceFileInfo info = createSymbolSourceFileInfo(name.getCompilationPath(), name.getRelativePath());
		if (info != null) {
			info.moduleName = moduleName;
			info.threadId = threadId;
		}
		return info;
	}

	/**
	 * dir + "/" + file. A file starting with '/' is appended as it is; an empty directory gives
	 * the file alone.
	 */
	public static String combineNames(String dir, String file) {
		if (dir == null || dir.length() == 0)
			return file;
		if (file.startsWith("/"))
			return dir + file;
		return dir + "/" + file;
	}

	public String getCombinedFileName() {
		return combineNames(dirName, fileName);
	}

	public String getDirName() {
		return dirName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	@Override
	public String toString() {
		return getCombinedFileName() + " (" + moduleName + ", " + threadId + ")";
	}
}
