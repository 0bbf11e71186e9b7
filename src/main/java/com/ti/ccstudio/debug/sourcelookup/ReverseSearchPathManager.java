/*
 * Turns a full source path into the form the symbol files record, as a compilation directory plus
 * an object-resident file name. getRealtiveSourceFile first asks each symbol file to look the path
 * up directly. It then compares every file entry of each symbol file against the path, and keeps
 * the entries that share only the last segment in matchedFileInfo. If there are such candidates,
 * the director's source containers are walked in order through dispatchHandleSC, which picks a
 * handler by container type; composite handlers call back into dispatchHandleSC for their
 * children. All handlers read matchedFileInfo, fullPathString and the lazily built workspaceFiles,
 * so they only make sense after the candidate scan has run.
 */
package com.ti.ccstudio.debug.sourcelookup;

import com.ti.ccstudio.debug.service.contexts.ModulesDMContext;
import com.ti.ccstudio.debug.service.contexts.SourceLookupDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.data.SymbolSourceFileInfo;
import com.ti.debug.engine.IFileInfo;
import com.ti.debug.engine.ISourceFileName;
import com.ti.debug.engine.ISymbolPackage;
import com.ti.xpcom.XPCOMException;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.cdt.debug.core.sourcelookup.CProjectSourceContainer;
import org.eclipse.cdt.debug.core.sourcelookup.MappingSourceContainer;
import org.eclipse.cdt.debug.internal.core.sourcelookup.MapEntrySourceContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.DefaultSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.DirectorySourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

/**
 * Given a full source path, figures out the relative source path as known to
 * the symbol files. The symbol files are searched first; if only short-name
 * matches are found, the source containers of the lookup director are
 * iterated to pick the matching relative source path.
 */
public class ReverseSearchPathManager {
    /**
     * Candidates whose last path segment equals that of fullPathString but whose full path did not
     * match. getRealtiveSourceFile only adds to this list and never clears it, so calling it again
     * on the same instance appends to the earlier candidates. Most handlers act only when it holds
     * exactly one entry.
     */
    ArrayList<SymbolSourceFileInfo> matchedFileInfo = new ArrayList<SymbolSourceFileInfo>();
    String fullPathString;
    ThreadDMContext threadDMContext;
    CCSDsfSourceLookupDirector director;
    /**
     * Workspace files at fullPathString's location. It is computed by the first project, C project
     * or folder handler that needs it and then reused by the others for the rest of this instance.
     */
    IFile[] workspaceFiles =
            null; /* cache workspace files for use in dispatch */

    /**
     * Only stores the inputs; no symbol or workspace lookup happens until getRealtiveSourceFile is
     * called.
     */
    public ReverseSearchPathManager(ThreadDMContext threadDMContext,
            String fullPathString) {
        this.threadDMContext = threadDMContext;
        this.fullPathString = fullPathString;
    }

    /**
     * Figure out the relative source and module path
     * 
     * @return Relative Source Info
     */
    public SymbolSourceFileInfo getRealtiveSourceFile() {
        // Returns the first exact match found. Failing that, it returns the first
        // container-confirmed candidate, or null when nothing matches or the symbol engine throws
        // XPCOMException.
        SourceLookupDMContext sourceLookupContext =
                threadDMContext.getSourceLookupDMContext();
        ModulesDMContext moduleContext = threadDMContext.getModulesDMContext();
        try {
            ISymbolPackage topLevelPackage = moduleContext.getSymbolPackage();
            int numSymbolFiles = topLevelPackage.getNumSymbolFiles();
            SymbolSourceFileInfo sourceFileInfo = null;
            for (int i = 0; i < numSymbolFiles; i++) {
                ISymbolPackage exactPackage =
                        topLevelPackage.getSymbolFileSymbolPackage(i);
                // Symbol file indexes without a package are skipped, and the index i stays aligned
                // with getSourceFileInfo(i, j) below.
                if (exactPackage != null) {
                    String symbolFileName =
                            topLevelPackage.getSymbolFileName(i);
                    // A direct lookup in this symbol file wins at once, before any per-file scan,
                    // as soon as createSymbolSourceFileInfo yields a result.
                    IFileInfo fileInfo =
                            exactPackage.lookupFileName(fullPathString);
                    sourceFileInfo =
                            SymbolSourceFileInfo.createSymbolSourceFileInfo(
                                    fileInfo, symbolFileName, threadDMContext.getId());
                    if (sourceFileInfo != null) {
                        return sourceFileInfo;
                    }
                    int numFiles = exactPackage.getNumFiles();
                    for (int j = 0; j < numFiles; j++) {
                        sourceFileInfo =
                                moduleContext.getSourceFileInfo(i, j);
                        if (sourceFileInfo != null) {
                            String combinedName =
                                    sourceFileInfo.getCombinedFileName();
                            // Module directory plus file name, e.g. module C:/proj/Debug/app.out
                            // and file name src/main.c give C:/proj/Debug/src/main.c. It is
                            // compared through equalPaths, so on Windows case does not matter.
                            IPath combinedPath =
                                    new Path(sourceFileInfo.getModuleName())
                                            .removeLastSegments(1).append(
                                                    sourceFileInfo.getFileName());
                            if (equalPaths(combinedPath.toOSString(),
                                    fullPathString)) {
                                return sourceFileInfo;
                            }
                            if (equalPaths(combinedName, fullPathString)) {
                                return sourceFileInfo;
                            }

                            // Symbol file directory plus the combined name. This is compared with
                            // plain Path equality, so unlike the two checks above it is
                            // case-sensitive even on Windows.
                            IPath sybmolsPath =
                                    new Path(symbolFileName).removeLastSegments(1);
                            IPath combinedAll =
                                    sybmolsPath.append(new Path(combinedName));
                            if (combinedAll.equals(new Path(fullPathString))) {
                                return sourceFileInfo;
                            }
                            // Only the last segments are compared, case-sensitively. The scan does
                            // not stop here, so every same-named entry across all symbol files
                            // becomes a candidate.
                            String reqestedShortName =
                                    new Path(fullPathString).lastSegment();
                            String currentShortName =
                                    new Path(combinedName).lastSegment();
                            if (reqestedShortName.equals(currentShortName)) {
                                matchedFileInfo.add(sourceFileInfo);
                            }
                        }
                    }
                    exactPackage = null;
                }
            }
            // With no candidates there is nothing for the containers to choose between.
            if (matchedFileInfo.size() == 0) {
                return null;
            }

            // Containers are tried in the director's order, so an earlier container that confirms
            // a candidate hides any later one.
            CCSDsfSourceLookupDirector director =
                    sourceLookupContext.getDirector();
            ISourceContainer[] sourceContainers =
                    director.getSourceContainers();

            // now do the reverse search path search
            for (ISourceContainer container : sourceContainers) {
                SymbolSourceFileInfo ret =
                        dispatchHandleSC(container);
                if (ret != null) { // we just return the first match
                    return ret;
                }
            }
        } catch (XPCOMException e) {
            return null;
        }
        return null;
    }

    /**
     * Returns the field itself, so callers see the list getRealtiveSourceFile built, including
     * every candidate when several matched.
     */
    public ArrayList<SymbolSourceFileInfo> getMatchedFileInfo() {
        return matchedFileInfo;
    }

    /**
     * Decided once from the platform separator; it controls case folding in equalPaths and
     * separator handling in handleRelativeSC.
     */
    private static final boolean WINDOWS = File.separatorChar == '\\';

    /**
     * On Windows both strings are lower-cased before being parsed. Path then also evens out
     * separators, so C:\Src\Main.c and c:/src/main.c compare equal there.
     */
    private boolean equalPaths(String path1, String path2) {
        if (WINDOWS) {
            path1 = path1.toLowerCase();
            path2 = path2.toLowerCase();
        }
        IPath p1 = new Path(path1);
        IPath p2 = new Path(path2);
        return p1.equals(p2);
    }

    /**
     * Selector method for the appropriate handler
     * 
     * @param container The instance of source conainer, that needs to be handled
     * @return the matching source info, or null if the container gives no match
     */
    private SymbolSourceFileInfo dispatchHandleSC(
            ISourceContainer container) {
        // The instanceof checks run in this order, so a container that is also an instance of a
        // later type is handled by the first branch that matches. Container types not listed give
        // null.
        SymbolSourceFileInfo ret = null;
        if (container instanceof CCSRelativeSourceContainer) {
            ret = handleRelativeSC((CCSRelativeSourceContainer) container);
        } else if (container instanceof DefaultSourceContainer) {
            ret = handleDefaultSC((DefaultSourceContainer) container);
        } else if (container instanceof ProjectSourceContainer) {
            ret = handleProjectSC((ProjectSourceContainer) container);
        } else if (container instanceof CProjectSourceContainer) {
            ret = handleCProjectSC((CProjectSourceContainer) container);
        } else if (container instanceof DirectorySourceContainer) {
            ret = handleDirectorySC((DirectorySourceContainer) container);
        } else if (container instanceof WorkspaceSourceContainer) {
            ret = handleWorkspaceSC((WorkspaceSourceContainer) container);
        } else if (container instanceof FolderSourceContainer) {
            ret = handleFolderSC((FolderSourceContainer) container);
        } else if (container instanceof ModuleMappingSourceContainer) {
            ret =
                    handleModuleMappingSC((ModuleMappingSourceContainer) container);
        } else if (container instanceof MappingSourceContainer) {
            ret = handleMappingSC((MappingSourceContainer) container);
        } else if (container instanceof MapEntrySourceContainer) {
            ret = handleMapEntrySC((MapEntrySourceContainer) container);
        } else if (container instanceof CPUSpecificContainer) {
            ret = handleCPUSpecificSC((CPUSpecificContainer) container);
        } else if (container instanceof CCSLibrarySourceContainer) {
            ret = handleCCSLibrarySC((CCSLibrarySourceContainer) container);
        } else if (container instanceof CCSProductsSourceContainer) {
            ret = handleCCSProductsSC((CCSProductsSourceContainer) container);
        } else if (container instanceof CCSDeviceLibraryContainer) {
            ret = handleCCSDeviceSC((CCSDeviceLibraryContainer) container);
        }
        return ret;
    }

    /**
     * Finds the symbol file named by the container's module path. It builds a path from the
     * element's directory to fullPathString and asks that symbol file to resolve it, with two
     * fallbacks.
     */
    private SymbolSourceFileInfo handleRelativeSC(
            CCSRelativeSourceContainer relative) {
        Path modulePath = new Path(relative.getModulePath());
        int symbolFileIndex = -1;
        String symbolFileName = null;
        ISymbolPackage exactPackage = null;
        ModulesDMContext moduleContext = threadDMContext.getModulesDMContext();
        ISymbolPackage topLevelPackage = moduleContext.getSymbolPackage();

        int numSymbolFiles = topLevelPackage.getNumSymbolFiles();
        for (int i = 0; i < numSymbolFiles; i++) {
            exactPackage = topLevelPackage.getSymbolFileSymbolPackage(i);
            if (exactPackage != null) {
                symbolFileName = topLevelPackage.getSymbolFileName(i);
                // Exact Path equality. If no symbol file has this name, the container cannot
                // contribute and null is returned.
                if (new Path(symbolFileName).equals(modulePath)) {
                    symbolFileIndex = i;
                    break;
                }
            }
        }
        if (symbolFileIndex == -1) {
            return null;
        }
        Path elementPath = new Path(relative.getElementFilePath()); /* element file path */
        Path userPath = new Path(relative.getUserPath()); /* relative container path */
        IPath fullPath = new Path(fullPathString); /* full path being searched for */

        // make sure the device has same name, if available
        String device1 = userPath.getDevice();
        String device2 = fullPath.getDevice();

        // if user path dosen't have a device
        if (device1 == null) {
            if (device2 != null) { // one device is there and another is not
                return null;
            }
        } else {
            if (!device1.equals(device2)) {
                return null;
            }
        }

        // Trailing directory names shared by the element directory and the user path are stripped.
        // E.g. element proj/src/file.c and user path C:/work/src leave proj and C:/work.
        IPath elementPathOnly = elementPath.removeLastSegments(1);
        IPath leftUserPath = userPath;
        IPath leftElementPath = elementPathOnly;
        while (leftElementPath.segmentCount() > 0
                && leftUserPath.segmentCount() > 0
                && leftElementPath.lastSegment().equals(
                        leftUserPath.lastSegment())) {
            leftUserPath = leftUserPath.removeLastSegments(1);
            leftElementPath = leftElementPath.removeLastSegments(1);
        }

        // One '..' is added for each segment of the trimmed user path that the full path does not
        // share at its start. Continuing the example, C:/work/lib/util.c shares work, so there are
        // no '..' and the result is proj/lib/util.c.
        int matching = fullPath.matchingFirstSegments(leftUserPath);

        int additinalDotDots = leftUserPath.segmentCount() - matching;

        IPath relativePath = leftElementPath;

        for (int i = 0; i < additinalDotDots; i++) {
            relativePath = relativePath.append(new Path(".."));
        }

        IPath remamingFullPath = fullPath.removeFirstSegments(matching);

        relativePath = relativePath.append(remamingFullPath);
        String realtivePathString = relativePath.toOSString();

        // Resolved relative to the element's directory, and only inside the symbol file matched
        // above.
        String combinedPath = SymbolSourceFileInfo.combineNames(
                relative.getElementDirPath(), realtivePathString);
        IFileInfo fileInfo = exactPackage.lookupFileName(combinedPath);
        String returnRelativePath = null;
        if (fileInfo != null) {
            ISourceFileName sourcefileInfo = fileInfo.getFileFullName();
            returnRelativePath = sourcefileInfo.getFileName();
        }
        // Symbol files may store forward slashes, while toOSString produced backslashes on
        // Windows, so the lookup is retried with '/'.
        if (returnRelativePath == null || returnRelativePath.length() == 0) {
            // if we didnt find the file, then try again with replacing \\ by
            // /
            combinedPath = combinedPath.replace("\\", "/");
            fileInfo = exactPackage.lookupFileName(combinedPath);
            if (fileInfo != null) {
                ISourceFileName sourcefileInfo = fileInfo.getFileFullName();
                returnRelativePath = sourcefileInfo.getFileName();
            }
        }
        // The last fallback works only when the full path lies under the user path. The element
        // file's directory text up to its last '/' (or '\' if there is no '/') is joined with the
        // rest of the full path, without a device. E.g. C:/work/src/sub/a.c with user path
        // C:/work/src and element proj/src/file.c gives proj/src/sub/a.c. An element path with no
        // separator is used whole.
        if (returnRelativePath == null || returnRelativePath.length() == 0) {
            // lookup within object file for a file higher up in the hierarchy
            String elementString = relative.getElementFilePath();
            if (userPath.isPrefixOf(fullPath)) { // check if prefix matches
                String elementDir = elementString;
                int lastChar = elementString.lastIndexOf('/');
                if (lastChar == -1)
                    lastChar = elementString.lastIndexOf('\\');
                if (lastChar != -1) {
                    elementDir = elementString.substring(0, lastChar + 1);
                }
                IPath remainingFullPath = fullPath.removeFirstSegments(userPath.segmentCount());
                combinedPath = elementDir + remainingFullPath.setDevice(null);
                fileInfo = exactPackage.lookupFileName(combinedPath);
                if (fileInfo != null) {
                    returnRelativePath = fileInfo.getFileFullName().getFileName();
                }
            }
            // if still not found, punt and bail
            if (returnRelativePath == null || returnRelativePath.length() == 0) {
                return null;
            }
        }

        // the first parameter is the composite part of the path. The second is
        // object
        // resident part. We check, if the object
        // resident
        // part can be appended to the second part to match the full combined
        // path.
        // else all of the full path goes into the first part.
        String compilationPath;
        if (sourcesMatch(relative.getElementDirPath(), returnRelativePath, combinedPath) ) {
            compilationPath = relative.getElementDirPath();
        } else {
            compilationPath = combinedPath;

            // if endsWith then trim the path.
            if (compilationPath.replace('\\', '/')
                    .endsWith(returnRelativePath.replace('\\', '/'))) {
                // Only the matched tail is removed, along with at most one separator before it.
                compilationPath =
                        compilationPath.substring(0, compilationPath.length()
                                - returnRelativePath.length());
                if (compilationPath.endsWith("\\")
                        || compilationPath.endsWith("/")) {
                    compilationPath =
                            compilationPath.substring(0, compilationPath.length() - 1);
                }
            }
        }
        SymbolSourceFileInfo sourceInfo;
        // Off Windows, backslashes from symbol data are turned into '/' in both parts.
        if (WINDOWS) {
            sourceInfo =
                    SymbolSourceFileInfo.createSymbolSourceFileInfo(compilationPath,
                            returnRelativePath);
        } else {
            sourceInfo =
                    SymbolSourceFileInfo.createSymbolSourceFileInfo(
                            compilationPath.replace('\\', '/'),
                            returnRelativePath.replace('\\', '/'));
        }
        if (sourceInfo != null) {
        	// The thread id and the name of the matched symbol file are stamped on, so the result
        	// carries the same module name as candidates from the scan.
        	sourceInfo.setThreadId(threadDMContext.getId());
        	sourceInfo.setModuleName(symbolFileName);
            return sourceInfo;
        }

        return null;
    }
    
    /**
     * True when dirName joined to fileName spells fullPathName after trimming and turning '\' into
     * '/'. E.g. C:\proj, src\a.c and C:/proj/src/a.c match. An empty dirName needs fileName alone
     * to equal the full path. fileName must be non-empty, because its first character is read.
     */
    private static boolean sourcesMatch(String dirName, String fileName, String fullPathName) {
        dirName = dirName.trim().replace('\\', '/');
        fileName = fileName.trim().replace('\\', '/');
        fullPathName = fullPathName.trim().replace('\\', '/');
        if (dirName.length() == 0) {
            return fileName.equals(fullPathName);
        }
        if (fileName.charAt(0) == '/') {
            return dirName.concat(fileName).equals(fullPathName);
        } else {
            return dirName.concat("/").concat(fileName).equals(fullPathName);
        }
    }


    /**
     * Default containers only group others, so the search simply descends into their children.
     */
    private SymbolSourceFileInfo handleDefaultSC(
            DefaultSourceContainer container) {
        return handleCompositeSC(container);
    }

    /**
     * This accepts a candidate whose module name equals the container's module path and which has
     * a directory child that is a prefix of fullPathString. Unlike most handlers, it works with
     * several candidates and returns the first that qualifies. A non-composite directory only
     * accepts files directly inside it: C:/src holds C:/src/a.c but not C:/src/sub/a.c. A
     * CoreException from one candidate's children moves on to the next candidate.
     */
    private SymbolSourceFileInfo handleModuleMappingSC(
            ModuleMappingSourceContainer moduleMappingSC) {
        IPath contrainerModulePath = moduleMappingSC.getModulePath();
        for (int i = 0; i < matchedFileInfo.size(); i++) {
            String moduleName = matchedFileInfo.get(i).getModuleName();
            if (contrainerModulePath.equals(new Path(moduleName))) {
                try {
                    ISourceContainer[] sourceContainers =
                            moduleMappingSC.getSourceContainers();
                    for (ISourceContainer child : sourceContainers) {
                        if (child instanceof DirectorySourceContainer) {
                            DirectorySourceContainer directrySC =
                                    (DirectorySourceContainer) child;
                            IPath dir =
                                    new Path(directrySC.getDirectory().getAbsolutePath());
                            IPath fullPath = new Path(fullPathString);
                            if (dir.isPrefixOf(fullPath)) {
                                if (directrySC.isComposite()) {
                                    return matchedFileInfo.get(i);
                                }
                                if (fullPath.segmentCount() == dir.segmentCount() + 1) {
                                    return matchedFileInfo.get(i);
                                }
                            }
                        }
                    }
                } catch (CoreException e) {
                }
            }
        }
        return null;
    }

    /**
     * Mapping containers only confirm an unambiguous candidate, and they do so by searching their
     * entries.
     */
    private SymbolSourceFileInfo handleMappingSC(
            MappingSourceContainer mappingSC) {
        if (matchedFileInfo.size() != 1) {
            return null;
        }
        return handleCompositeSC(mappingSC);
    }

    private SymbolSourceFileInfo handleMapEntrySC(
            MapEntrySourceContainer mapEntrySC) {
        if (matchedFileInfo.size() != 1) {
            return null;
        }

        // The entry maps a local prefix to a backend prefix. E.g. local C:/work and backend /build
        // accept C:/work/a.c when the single candidate's combined name is /build/a.c.
        IPath localPath = mapEntrySC.getLocalPath();
        IPath backendPath = new Path(mapEntrySC.getBackendPathStr());

        IPath searchForPath = new Path(fullPathString);
        IPath matchedPath =
                new Path(matchedFileInfo.get(0).getCombinedFileName());

        if (localPath.isPrefixOf(searchForPath)
                && backendPath.isPrefixOf(matchedPath)) {
            return matchedFileInfo.get(0);
        }
        return null;
    }

    /**
     * The first accessible file that lies in this project settles the choice by trailing-segment
     * similarity. A file in another project triggers a search of the project's children instead,
     * and that search repeats once per such file. With no accessible files the result is null.
     */
    private SymbolSourceFileInfo handleProjectSC(
            ProjectSourceContainer projectSC) {
        if (matchedFileInfo.size() == 0) {
            return null;
        }
        if (workspaceFiles == null) {
            workspaceFiles =
                    CCSSourceLookupDirector.findAccesibleFilesForLocation(new Path(
                            fullPathString));
        }
        for (IFile file : workspaceFiles) {
            if (file.getProject().equals(projectSC.getProject())) {
                return findBestMatch(file);
            } else {
                // not in the project
                SymbolSourceFileInfo ret = handleCompositeSC(projectSC);// just traverse down the tree
                if (ret != null) {
                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * The candidate sharing the most trailing segments with the file's location wins, and ties
     * keep the earlier one. E.g. C:/ws/p/src/a.c prefers /y/src/a.c (2 segments) over /x/a.c (1).
     * If no candidate shares any segment, index 0 is returned.
     */
    private SymbolSourceFileInfo findBestMatch(IFile file) {
        int bestMatch = 0;
        int bestMatchIndex = 0;
        IPath p1 = file.getLocation();
        for (int i = 0; i < matchedFileInfo.size(); i++) {
            IPath p2 =
                    new Path(matchedFileInfo.get(i).getCombinedFileName());
            int currentMatch = getMatchingLastSegmentCount(p1, p2);
            if (currentMatch > bestMatch) {
                bestMatch = currentMatch;
                bestMatchIndex = i;
            }
        }
        return matchedFileInfo.get(bestMatchIndex);
    }

    /**
     * Return the number of trailing segments the two paths have in common,
     * compared from the end
     * 
     * @param p1 first path
     * @param p2 second path
     * @return the number of matching trailing segments
     */
    private int getMatchingLastSegmentCount(IPath p1, IPath p2) {
        // Segments are compared case-sensitively and devices are ignored. E.g. a/b/c and x/b/c
        // give 2, and an empty path gives 0.
        int i = 0;
        int len1 = p1.segmentCount();
        int len2 = p2.segmentCount();
        while (true) {
            int index1 = len1 - i - 1; // first time, it is fine to search last element
            int index2 = len2 - i - 1;
            if ((index1 < 0) || (index2 < 0)) {
                break;
            } // we are out of bounds
            if (p1.segment(index1).equals(p2.segment(index2))) {
                i++;
            } else {
                break;
            }
        }

        return i;
    }
    
    /**
     * Same rules as handleProjectSC, with the project taken from a CDT project container.
     */
    private SymbolSourceFileInfo handleCProjectSC(
            CProjectSourceContainer projectSC) {
        if (matchedFileInfo.size() == 0) {
            return null;
        }
        if (workspaceFiles == null) {
            workspaceFiles =
                    CCSSourceLookupDirector.findAccesibleFilesForLocation(new Path(
                            fullPathString));
        }
        for (IFile file : workspaceFiles) {
            if (file.getProject().equals(projectSC.getProject())) {
                return findBestMatch(file);
            } else {
                // not in the project
                SymbolSourceFileInfo ret = handleCompositeSC(projectSC);// just traverse down the tree
                if (ret != null) {
                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * The container's workspace path is compared with each accessible file's workspace path. A
     * file under the folder confirms the single candidate. Each file that is not under it triggers
     * a search of the folder's children, and the first result of that search is returned.
     */
    private SymbolSourceFileInfo handleFolderSC(FolderSourceContainer folderSC) {
        if (matchedFileInfo.size() != 1) {
            return null;
        }
        if (workspaceFiles == null) {
            workspaceFiles =
                    CCSSourceLookupDirector.findAccesibleFilesForLocation(new Path(
                            fullPathString));
        }

        IPath contanerPath = folderSC.getContainer().getFullPath();
        for (IFile file : workspaceFiles) {
            if (contanerPath.isPrefixOf(file.getFullPath())) {
                return matchedFileInfo.get(0);
            }
            // Maybe we match with a child
            SymbolSourceFileInfo ret = handleCompositeSC(folderSC);// just traverse down the tree
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Accepts the single candidate when the directory holds fullPathString, at any depth if the
     * container is composite and otherwise only directly inside.
     */
    private SymbolSourceFileInfo handleDirectorySC(
            DirectorySourceContainer directrySC) {
        if (matchedFileInfo.size() != 1) {
            return null;
        }
        IPath dir = new Path(directrySC.getDirectory().getAbsolutePath());
        IPath fullPath = new Path(fullPathString);
        if (dir.isPrefixOf(fullPath)) {
            if (directrySC.isComposite()) {
                return matchedFileInfo.get(0);
            }
            if (fullPath.segmentCount() == dir.segmentCount() + 1) {
                return matchedFileInfo.get(0);
            }
        }
        return null;
    }

    /**
     * The library source folder is found from the candidate's module name. The candidate counts
     * only if that folder, joined with its file name, names an existing regular file.
     */
    private SymbolSourceFileInfo handleCCSLibrarySC(
            CCSLibrarySourceContainer container) {
        if (matchedFileInfo.size() != 1) {
            return null;
        }
        SymbolSourceFileInfo ret = matchedFileInfo.get(0);
        String program = ret.getModuleName();
        String fileName = ret.getFileName();
        IPath srcFolder =
                CCSSourceLookupDirector.getLibrarySoruceFolder(program, null);
        if (srcFolder == null) {
            return null;
        }
        java.io.File file = srcFolder.append(fileName).toFile();
        if (file != null && file.exists() && file.isFile()) {
            return ret;
        }
        return null;
    }

    /**
     * A non-null answer from the products container for the candidate's combined and module names
     * confirms it.
     */
    private SymbolSourceFileInfo handleCCSProductsSC(
            CCSProductsSourceContainer container) {
        if (matchedFileInfo.size() != 1) {
            return null;
        }
        SymbolSourceFileInfo ret = matchedFileInfo.get(0);
        String productFile = container.checkProducts(ret.getCombinedFileName(), ret.getModuleName());
        if (productFile != null) {
            return ret;
        }
        return null;
    }

    /**
     * Same check as the library handler, but against the device library source folder.
     */
    private SymbolSourceFileInfo handleCCSDeviceSC(
            CCSDeviceLibraryContainer container) {
        if (matchedFileInfo.size() != 1) {
            return null;
        }
        SymbolSourceFileInfo ret = matchedFileInfo.get(0);
        String program = ret.getModuleName();
        String fileName =  ret.getFileName();
        
        IPath srcFolder = CCSSourceLookupDirector.getDeviceLibrarySourceFolder(program, null);
        if (srcFolder == null) return null;
        java.io.File file = srcFolder.append(fileName).toFile();
        if (file != null && file.exists() && file.isFile()) {
            return ret;
        }
        return null;
    }


    /**
     * Like the other broad containers, the workspace only confirms a single candidate, by
     * searching its children.
     */
    private SymbolSourceFileInfo handleWorkspaceSC(
            WorkspaceSourceContainer workspaceSC) {
        if (matchedFileInfo.size() != 1) {
            return null;
        }
        return handleCompositeSC(workspaceSC);
    }

    /**
     * Children are tried in order and the first non-null result wins. If listing the children
     * fails with CoreException, the result is null.
     */
    private SymbolSourceFileInfo handleCompositeSC(ISourceContainer compositeSC) {
        try {
            ISourceContainer[] sourceContainers =
                    compositeSC.getSourceContainers();
            for (ISourceContainer child : sourceContainers) {
                SymbolSourceFileInfo ret = dispatchHandleSC(child);
                if (ret != null) {
                    return ret;
                }
            }
        } catch (CoreException e) {
        }
        return null;
    }

    /**
     * The children are searched once for each candidate whose CPU this container matches. There is
     * no single-candidate requirement here, and if no candidate matches the result is null.
     */
    private SymbolSourceFileInfo handleCPUSpecificSC(
            CPUSpecificContainer cpuSpecificSC) {
        for (SymbolSourceFileInfo info : matchedFileInfo) {
            if (cpuSpecificSC.matchesCPU(info)) {
                SymbolSourceFileInfo ret = handleCompositeSC(cpuSpecificSC);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

}
