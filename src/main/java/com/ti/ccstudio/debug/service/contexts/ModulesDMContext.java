package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.IDebugFilter;
import com.ti.ccstudio.debug.dsf.extensions.service.IModules2;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.debug.service.data.SymbolSourceFileInfo;
import com.ti.ccstudio.debug.service.events.ModulesChangedDMEvent;
import com.ti.ccstudio.debug.service.events.ModulesLayoutChangedDMEvent;
import com.ti.ccstudio.debug.sourcelookup.ISourceLookupContext;
import com.ti.debug.engine.IFileInfo;
import com.ti.debug.engine.IFunctionInfo;
import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.ILocation;
import com.ti.debug.engine.IRawMemoryRange;
import com.ti.debug.engine.ISectionInfo;
import com.ti.debug.engine.ISymbolInfo;
import com.ti.debug.engine.ISymbolManager;
import com.ti.debug.engine.ISymbolPackage;
import com.ti.debug.engine.events.data.IFileLoadedEventData;
import com.ti.debug.engine.events.types.IBooleanEventListener;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.xpcom.XPCOMException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Context holding the symbol files (modules) loaded for a thread.
 */
public class ModulesDMContext extends ThreadChildDMContext implements
        IEclipsePreferences.IPreferenceChangeListener {

    interface LookupStrategy {
        public ISymbolInfo lookup(ISymbolPackage pckg);

        public String getInfo();
    }

    public static class SymbolData implements IModules2.ISymbolData {

        private String name;
        private IAddress address;
        private int size;
        private int page;

        /**
         * The BigInteger address is wrapped in an Addr64 here, so getAddress() returns an
         * IAddress.
         */
        SymbolData(String name, BigInteger address, int size, int page) {
            this.name = name;
            this.address = new Addr64(address);
            this.size = size;
            this.page = page;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IAddress getAddress() {
            return address;
        }

        @Override
        public int getSizeInBytes() {
            return size;
        }

        @Override
        public int getMemoryPage() {
            return page;
        }
    }

    class LookupByName implements LookupStrategy {

        private String name;

        LookupByName(String name) {
            this.name = name;
        }

        @Override
        public ISymbolInfo lookup(ISymbolPackage pckg) {
            // When several globals share the name, the first one in the collection is used.
            Collection<ISymbolInfo> lookupGlobals = pckg.lookupGlobals(name);
            if (lookupGlobals.isEmpty()) {
                return null;
            } else {
                return lookupGlobals.iterator().next();
            }
        }

        @Override
        public String getInfo() {
            // Quotes the name for error text. For example, main gives "main".
            return new StringBuilder("\"").append(name).append("\"").toString();
        }
    }

    class LookupByAddress implements LookupStrategy {

        private BigInteger address;
        private int page;

        LookupByAddress(IAddress address, int page) {
            this.address = address.getValue();
            this.page = page;
        }

        @Override
        public ISymbolInfo lookup(ISymbolPackage pckg) {
            return pckg.lookupSymbol(address, page, true);
        }

        @Override
        public String getInfo() {
            // The address is printed in hex. For example, 4096 gives "at address: 0x1000".
            return new StringBuilder("at address: 0x").append(
                    address.toString(16)).toString();
        }
    }

    private IBooleanEventListener onNewSymbolsListener = null;

    private IObjectEventListener<IFileLoadedEventData> onProgramLoadedListener = null;

    /* Cache for the source files for each symbol file */
    private ArrayList<ArrayList<SymbolSourceFileInfo>> sourceFileCache = null;

    private int numSymbolPacakges;

    private ISymbolPackage symbolPackage;

    private ISymbolManager symbolManager;

    private ISymbolPackage[] allSymbolsPackages;

    private ModuleDMContext[] symbolFiles;

    private String mruProgram = null;

    private boolean mruFromLaunchConfigRead = false;

    /* Code to handle the change in preferences */
    private Job fPreferenceJob;

    private boolean fHideSymbolsWithDollarSign;
    private boolean fHideSymbolsWithDoubleUnderScore;
    private boolean fHideLibrarySymbols;

    public ModulesDMContext(ThreadDMContext threadCtx) {
        super(threadCtx, "Modules"); //$NON-NLS-1$
        // The listener is registered before the first read of the values, so a change that arrives
        // in between is not lost. Events are subscribed before the pointer cache is built.
        getPreference().addPreferenceChangeListener(this);
        updatePreferenceValues();
        subscribeEvents();
        updateDSPointersCache();
    }

    /**
     * Returns the debugger preference store
     */
    private IEclipsePreferences getPreference() {
        return InstanceScope.INSTANCE.getNode(
                "com.ti.ccstudio.debug.ui"); //$NON-NLS-1$
    }


    /**
     * Destroys this context containing all associated symbol files.
     */
    public void dispose() {
        // Module contexts are disposed before the preference and engine listeners are removed.
        disposeSymbolFiles();
        getPreference().removePreferenceChangeListener(this);
        getUser().onNewSymbols().removeIBooleanEventListener(onNewSymbolsListener);
        getUser().onFileLoaded().removeIObjectEventListener(onProgramLoadedListener);
    }

    private void disposeSymbolFiles() {
        if (symbolFiles != null) {
            for (ModuleDMContext symbolFile : symbolFiles) {
                symbolFile.getRootElement().dispose();
            }
        }
    }

    private void updateMRUProgram() {
        try {
            ILaunchConfiguration lc = getApplicationDMContext().getLaunch()
                    .getLaunchConfiguration();
            if (lc != null) {
                ILaunchConfigurationWorkingCopy wc = lc.getWorkingCopy();
                CCSLaunchConfigWorkingCopy ccswc = new CCSLaunchConfigWorkingCopy(
                        wc);
                String cpuName = getThreadDMContext().getId();

                /* Get the unresolved version of the program */
                String programUnresolved = ccswc.getProgramUnresolved(cpuName);
                /* Get the resolved version of the program */
                String programResolved = ccswc.getProgram(cpuName);

                // When the MRU program matches the resolved program, the unresolved form is saved
                // so any variables in the path are kept. Any other MRU path is saved as it is.
                if (mruProgram != null && mruProgram.equals(programResolved)) {
                    ccswc.setMRUProgram(cpuName, programUnresolved);
                } else {
                    ccswc.setMRUProgram(cpuName, mruProgram);
                }
                // Any failure to get or save the working copy is swallowed, which leaves the
                // launch configuration unchanged.
                wc.doSave();
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Subscribes to the events.
     */
    private void subscribeEvents() {
        try {
            onNewSymbolsListener = new IBooleanEventListener() {

                public void onEvent(boolean data) {
                    CCSDebugPlugin.debug("onNewSymbols:" + data, //$NON-NLS-1$
                            IDebugFilter.MODULES);
                    // The pointers are refreshed before the source-file cache is cleared, so the
                    // next cache fill reads the new symbol package and its file count.
                    updateDSPointersCache();
                    clearSourceFilesCache();

                    DsfSession session;
                    session = DsfSession.getSession(getSessionId());
                    if (session != null) {
                        // COLLAPSE is dispatched before ModulesChangedDMEvent, so views fold their
                        // trees before reloading the new module list.
                        session.dispatchEvent(
                                new ModulesLayoutChangedDMEvent(
                                        getThreadDMContext(),
                                        ModulesLayoutChangedDMEvent.ACTION.COLLAPSE),
                                null);
                        session.dispatchEvent(
                                new ModulesChangedDMEvent(
                                        getThreadDMContext()), null);
                    }

                }
            };
            this.getUser().onNewSymbols().addIBooleanEventListener(
                    onNewSymbolsListener);

            onProgramLoadedListener = new IObjectEventListener<IFileLoadedEventData>() {
                @Override
                public void onEvent(IFileLoadedEventData data) {

                    ILaunchConfiguration launchConfiguration = getApplicationDMContext()
                            .getLaunch().getLaunchConfiguration();

                    if (launchConfiguration == null) {
                        return;
                    }
                    CCSLaunchConfig ccsl = new CCSLaunchConfig(
                            launchConfiguration);
                    String cpuName = getThreadDMContext().getId();
                    IEclipsePreferences preference = getPreference();
                    // With a project associated and RELOAD_ASSOCIATED_PROGRAM on, the MRU is not
                    // tracked. getMRUProgram() returns the configured program in that case
                    // instead.
                    if (ccsl.getProject(cpuName) != null
                            && preference.getBoolean(
                                    "RELOAD_ASSOCIATED_PROGRAM", //$NON-NLS-1$
                                    false)) {
                        return;
                    }

                    CCSDebugPlugin.debug("onProgramLoaded:", //$NON-NLS-1$
                            IDebugFilter.MODULES);
                    // The first module's file is taken as the loaded program. The launch
                    // configuration is written only when it differs from the previous value.
                    if (symbolFiles != null && symbolFiles.length > 0) {
                        String prevMRUProgram = mruProgram;
                        mruProgram = symbolFiles[0].getModuleDMData()
                                .getFile();

                        if (!mruProgram.equals(prevMRUProgram)) {
                            updateMRUProgram();
                        }
                    }
                }
            };
            getUser().onFileLoaded().addIObjectEventListener(
                    onProgramLoadedListener);
        } catch (XPCOMException e) {
            CCSDebugPlugin.debug("subscribeEvents() - XPCOMException", //$NON-NLS-1$
                    IDebugFilter.MODULES);
        }
    }

    private synchronized void clearSourceFilesCache() {
        sourceFileCache = null;
    }

    private synchronized void updateDSPointersCache() {
        symbolManager = getTask().getSymbolManager();
        symbolPackage = null;

        try {
            if (symbolManager != null) {
                symbolPackage = symbolManager.getSymbolPackage();
            }
        } catch (Exception e) {
            // Don't handle the exception. Allow symbolPackage to be null.
        }
        // With no symbol manager, or when fetching the package throws, the count is 0. Every loop
        // keyed on numSymbolPacakges then does nothing and symbolPackage is never dereferenced.
        numSymbolPacakges = symbolPackage != null ? symbolPackage
                .getNumSymbolFiles() : 0;

        // Old module contexts are disposed before new ones are built, so each reload of symbols
        // releases the previous root elements exactly once.
        disposeSymbolFiles();

        ModuleDMContext[] temp = new ModuleDMContext[numSymbolPacakges];

        // The array is emptied before it is rebuilt because the old module contexts were just
        // disposed. getModuleContexts() is not synchronized, so a caller during the rebuild sees
        // an empty array, never disposed entries. The filled array is published only once at the
        // end.
        symbolFiles = new ModuleDMContext[0];

        allSymbolsPackages = new ISymbolPackage[numSymbolPacakges];
        for (int i = 0; i < numSymbolPacakges; i++) {
            allSymbolsPackages[i] = symbolPackage.getSymbolFileSymbolPackage(i);
            String file = symbolPackage.getSymbolFileName(i);
            BigInteger dataSection = null;
            BigInteger textSection = null;
            ISymbolPackage sb = symbolPackage.getSymbolFileSymbolPackage(i);
            int numSections = sb.getNumSections();

            // textSection and dataSection end up as the lowest run location among code and data
            // sections. For example, code sections at 0x8000 and 0x4000 give textSection 0x4000.
            // Either value stays null when the file has no section of that kind.
            for (int j = 0; j < numSections; j++) {
                ISectionInfo info = sb.getSectionInfo(j);

                if (info.isCode()) {
                    BigInteger current = info.getRunLocation2();
                    if (textSection != null) {
                        textSection = textSection.min(current);
                    } else {
                        textSection = current;
                    }
                } else if (info.isData()) {
                    BigInteger current = info.getRunLocation2();
                    if (dataSection != null) {
                        dataSection = dataSection.min(current);
                    } else {
                        dataSection = current;
                    }
                }
            }

            temp[i] = new ModuleDMContext(this, i, file, textSection,
                    dataSection);
        }

        symbolFiles = temp;

    }


    /**
     * Retrieves the source file information for the file specified by the given
     * combined name.
     *
     * @param combinedFileName
     *            The combined name (path + name) of the file for which the
     *            source file information is requested
     *
     * @return The file's source file information or null
     */
    public SymbolSourceFileInfo getSourceFileInfo(String combinedFileName) {
        try {

            if ((combinedFileName == null) || (combinedFileName.length() == 0))
                return null;

            // Backslashes are turned into slashes on both sides, so "C:\src\a.c" and "C:/src/a.c"
            // compare equal through Path.equals.
            Path combinedFileNamePathNormalized = new Path(combinedFileName
                    .replace('\\', '/'));

            ISymbolPackage exactPackage;

            /*
             * Loop through each symbol file (e.g ".out") until we find the one
             * with this combined file name.
             */
            SymbolSourceFileInfo sourceInfo;
            // Each lookup goes through the synchronized indexed overload, so the first call fills
            // the cache for that module.
            for (int i = 0; i < numSymbolPacakges; i++) {
                exactPackage = symbolPackage.getSymbolFileSymbolPackage(i);
                if (exactPackage == null) {
                    continue;
                }

                int numFiles = exactPackage.getNumFiles();
                for (int j = 0; j < numFiles; j++) {
                    sourceInfo = getSourceFileInfo(i, j);
                    if (sourceInfo == null) {
                        continue;
                    }

                    Path sourceInfoPathNormalized = new Path(sourceInfo
                            .getCombinedFileName().replace('\\', '/'));

                    if (sourceInfoPathNormalized
                            .equals(combinedFileNamePathNormalized)) {
                        return sourceInfo;
                    }
                }
            }
        } catch (XPCOMException e) {
            // Return null
        } catch (Exception e) {
            // Return null
        }
        return null;
    }

    /**
     * Retrieves the source file information for the file specified by the given
     * symbol file (module) index and source file index.
     *
     * @param symbolFileIndex
     *            The index of the symbol file that contains the source file.
     * @param sourceFileIndex
     *            The index of the source file within the symbol file.
     *
     * @return The file's source file information or null
     */
    public synchronized SymbolSourceFileInfo getSourceFileInfo(
            int symbolFileIndex, int sourceFileIndex) {
        try {

            // Initialize the cache if needed
            if (sourceFileCache == null) {
                sourceFileCache = new ArrayList<ArrayList<SymbolSourceFileInfo>>();
                if (numSymbolPacakges == 0) {
                    return null;
                }
                for (int i = 0; i < numSymbolPacakges; i++) {
                    sourceFileCache.add(null);
                }
            }

            if ((symbolFileIndex < 0)
                    || (symbolFileIndex >= sourceFileCache.size())) {
                return null;
            }

            ArrayList<SymbolSourceFileInfo> symbolCache = sourceFileCache
                    .get(symbolFileIndex);
            // The per-module list is stored in the cache before it is filled. If the package is
            // null or an exception is thrown, the empty list stays cached, and later calls for
            // this module return null until clearSourceFilesCache() runs.
            if (symbolCache == null) {
                symbolCache = new ArrayList<SymbolSourceFileInfo>();
                sourceFileCache.set(symbolFileIndex, symbolCache);

                if (numSymbolPacakges == 0) {
                    return null;
                }
                ISymbolPackage exactPackage = symbolPackage
                        .getSymbolFileSymbolPackage(symbolFileIndex);
                if (exactPackage == null) {
                    return null;
                }

                String threadId = getThreadDMContext().getId();
                String moduleName = symbolPackage
                        .getSymbolFileName(symbolFileIndex);
                SymbolSourceFileInfo sourceFileInfo;
                int numSourceFiles = exactPackage.getNumFiles();
                for (int i = 0; i < numSourceFiles; i++) {
                    sourceFileInfo = SymbolSourceFileInfo
                            .createSymbolSourceFileInfo(exactPackage, i,
                                    moduleName, threadId);
                    // A null entry is kept too, so a cached position is the file's index in the
                    // package.
                    symbolCache.add(sourceFileInfo);
                }
            }

            if ((sourceFileIndex < 0)
                    || (sourceFileIndex >= symbolCache.size())) {
                return null;
            }

            return symbolCache.get(sourceFileIndex);
        } catch (XPCOMException e) {
            // Return null
        } catch (Exception e) {
            // Return null
        }
        return null;
    }

    /**
     * Retrieves all the symbol data, (name, address, size) for a given symbol.
     *
     * @param strategy
     *            - the way the symbol is looked up (by name or by address).
     * @param rm
     *            - the request result monitor.
     */
    public void findGlobalSymbol(LookupStrategy strategy,
            DataRequestMonitor<IModules2.ISymbolData> rm) {
        String error = null;
        ISymbolInfo symbol = null;
        ILValue lValue = null;
        ILocation location = null;
        IRawMemoryRange memoryRange = null;
        SymbolData symbolData = null;
        String name = null;

        try {
            ISymbolPackage pckg = getSymbolPackage();
            if (pckg == null) {
                error = "Invalid server state! No Symbol Package."; //$NON-NLS-1$
                return;
            }

            symbol = strategy.lookup(pckg);
            if (symbol == null) {
                error = new StringBuilder("Symbol ") //$NON-NLS-1$
                        .append(strategy.getInfo())
                        .append(" is not a global variable!") //$NON-NLS-1$
                        .toString();
                return;
            }

            name = symbol.getName();
            if (name == null || name.length() == 0) {
                error = new StringBuilder("Symbol ") //$NON-NLS-1$
                        .append(strategy.getInfo())
                        .append(" is not a global variable!") //$NON-NLS-1$
                        .toString();
                return;
            }

            lValue = symbol.getLValue();
            if (lValue == null) {
                error = new StringBuilder("Symbol \"") //$NON-NLS-1$
                        .append(name).append("\" has no location!").toString(); //$NON-NLS-1$
                return;
            }
            if (!lValue.hasLocation()) {
                error = new StringBuilder("Symbol \"") //$NON-NLS-1$
                        .append(name).append("\" has no location!").toString(); //$NON-NLS-1$
                return;
            }
            location = lValue.getLocation();
            if (location == null) {
                error = new StringBuilder("Symbol \"") //$NON-NLS-1$
                        .append(name).append("\" has no location!").toString(); //$NON-NLS-1$
                return;
            }
            if (!location.hasRawMemoryRange()) {
                error = new StringBuilder("Symbol \"") //$NON-NLS-1$
                        .append(name).append("\" has no location!").toString(); //$NON-NLS-1$
                return;
            }
            memoryRange = location.getRawMemoryRange();
            if (memoryRange == null) {
                error = new StringBuilder("Symbol \"") //$NON-NLS-1$
                        .append(name).append("\" has no location!").toString(); //$NON-NLS-1$
                return;
            }

            BigInteger address = memoryRange.getAddress2();
            int size = memoryRange.getAddressSize();
            int page = memoryRange.getPage();
            symbolData = new SymbolData(name, address, size, page);
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Every early return above sets error, and the finally block turns that into a failed
            // request. The monitor is therefore completed exactly once, either failed or with
            // symbolData.
            if (error != null) {
                CCSDebugPlugin.failRequest(rm, 10004,
                        error);
            } else {
                rm.setData(symbolData);
                rm.done();
            }
        }
    }

    /**
     * See findGlobalSymbol(LookupStrategy, DataRequestMonitor) for details
     *
     * @param name
     *            - the symbol's name.
     * @param rm
     *            - the request result monitor.
     */
    public void findGlobalSymbol(String name,
            DataRequestMonitor<IModules2.ISymbolData> rm) {
        findGlobalSymbol(new LookupByName(name), rm);
    }

    /**
     * See findGlobalSymbol(LookupStrategy, DataRequestMonitor) for details
     *
     * @param address
     *            - the symbol's address.
     * @param page
     *            - the symbol's memory page.
     * @param rm
     *            - the request result monitor.
     */
    public void findGlobalSymbol(IAddress address, int page,
            DataRequestMonitor<IModules2.ISymbolData> rm) {
        findGlobalSymbol(new LookupByAddress(address, page), rm);
    }

    /*
     * Returns the number of symbol files
     */
    public int getNumSymbolFiles() {
        return numSymbolPacakges;
    }

    /**
     * True when at least one symbol file was found at the last pointer update.
     */
    public boolean hasSymbolLoaded() {
        if (this.getNumSymbolFiles() > 0) {
            return true;
        }
        return false;
    }

    public ISymbolPackage getSymbolPackage() {
        return symbolPackage;
    }

    /**
     * Returns the symbol package for the specified module index
     *
     * @param index
     *
     * @return The symbol package for the specified module index or null in case
     *         the module index is out of range.
     */
    public ISymbolPackage getSymbolPackage(int index) {
        // Null before the first pointer update. Any index outside 0 to count - 1 gives null rather
        // than an exception.
        if (allSymbolsPackages == null) {
            return null;
        }
        if ((index < 0) || (index >= allSymbolsPackages.length)) {
            return null;
        }
        return allSymbolsPackages[index];
    }

    /**
     * Creates and returns the SymbolSourceFileInfo object for the file
     * containing the specified address
     *
     * @param address
     *            The location of an address which belongs to a file.
     *
     * @return The SymbolSourceFileInfo object for the file containing the
     *         specified address or null in case of a failure.
     */
    public ISourceLookupContext createSourceLookupContextByAddress(
            BigInteger address) {
        try {
            int[] symbolPackageIndex = new int[1];
            String threadId = getThreadDMContext().getId();
            // symbolPackageIndex is an out parameter. It is written only when a match is found and
            // is read afterwards to get the module name.
            IFunctionInfo functionInfo = getFunctionInfo(address,
                    symbolPackageIndex);
            SymbolSourceFileInfo sourceFileInfo;
            if (functionInfo != null) {
                sourceFileInfo = SymbolSourceFileInfo
                        .createSymbolSourceFileInfo(functionInfo, address);
                if (sourceFileInfo == null) {
                    return null;
                }

                String moduleName = symbolPackage
                        .getSymbolFileName(symbolPackageIndex[0]);
                if ((moduleName == null) || (moduleName.length() == 0)) {
                    return null;
                }

                sourceFileInfo.setModuleName(moduleName);
                sourceFileInfo.setThreadId(threadId);
                return sourceFileInfo;
            }

            // The address belongs to a file's body (e.g. global variable)
            IFileInfo fileInfo = getFileInfo(address, symbolPackageIndex);
            if (fileInfo == null) {
                return null;
            }

            String fileInfoName = fileInfo.getName();
            if ((fileInfoName == null) || (fileInfoName.length() <= 0)) {
                return null;
            }

            String moduleName = symbolPackage
                    .getSymbolFileName(symbolPackageIndex[0]);
            if ((moduleName == null) || (moduleName.length() == 0)) {
                return null;
            }

            sourceFileInfo = SymbolSourceFileInfo.createSymbolSourceFileInfo(
                    fileInfo, moduleName, threadId);

            return sourceFileInfo;
        } catch (XPCOMException e) {
            // Return null
        }
        return null;
    }

    /**
     * Returns the function info object for the function which contains the
     * specified address
     *
     * @param location
     *            The location of an address that belongs to a function
     * @param index
     *            Receives the index of the symbol package for the function
     *            which the specified address is within.
     *
     * @return The function info object or null
     */
    private IFunctionInfo getFunctionInfo(BigInteger location, int[] index) {
        try {
            ISymbolPackage exactPackage;
            // The first package with a named function at this address wins. Functions with a null
            // or empty name are skipped and the search goes on.
            for (int i = 0; i < numSymbolPacakges; i++) {
                exactPackage = getSymbolPackage()
                        .getSymbolFileSymbolPackage(i);
                if (exactPackage == null) {
                    continue;
                }
                IFunctionInfo functionInfo = exactPackage
                        .lookupFunctionAddress(location);
                if (functionInfo == null) {
                    continue;
                }
                String functionName = functionInfo.getName();
                if ((functionName == null) || (functionName.length() <= 0)) {
                    continue;
                }
                index[0] = i;
                return functionInfo;
            }
            return null;
        } catch (XPCOMException e) {
            // Return null
        }
        return null;
    }

    /**
     * Returns the file info object of the specified address which is outside of
     * a function (e.g. global variable).
     *
     * @param location
     *            The location of an address that belongs to a file.
     * @param index
     *            Receives the index of the symbol package for the file which
     *            the specified address belongs to.
     *
     * @return The file info object or null
     */
    private IFileInfo getFileInfo(BigInteger location, int[] index) {
        try {
            ISymbolPackage exactPackage;
            // The first package whose file range covers the address wins.
            for (int i = 0; i < numSymbolPacakges; i++) {
                exactPackage = getSymbolPackage()
                        .getSymbolFileSymbolPackage(i);
                if (exactPackage == null) {
                    continue;
                }
                IFileInfo fileInfo = exactPackage.lookupFileAddress(location);
                if (fileInfo == null) {
                    continue;
                }
                index[0] = i;
                return fileInfo;
            }
            return null;
        } catch (XPCOMException e) {
            // Return null
        }
        return null;
    }

    /**
     * @return The symbol file/module contexts.
     */
    public ModuleDMContext[] getModuleContexts() {
        return symbolFiles;
    }

    public boolean hideLibrarySymbols() {
        return fHideLibrarySymbols;
    }

    public boolean hideSymbolBasedOnNameFilter(String name) {
        // name must not be null. For example, "__c_int00" is hidden when the double-underscore
        // filter is on, and "a$b" is hidden when the dollar filter is on.
        if (fHideSymbolsWithDollarSign && name.contains("$")) //$NON-NLS-1$
            return true;
        if (fHideSymbolsWithDoubleUnderScore && name.contains("__")) //$NON-NLS-1$
            return true;
        return false;
    }

    /**
     * @return The MRU (Most Recently Used) program/file that was loaded.
     */
    public String getMRUProgram() {
        ILaunchConfiguration launchConfiguration = getApplicationDMContext()
                .getLaunch().getLaunchConfiguration();

        if (launchConfiguration == null) {
            return null;
        }
        CCSLaunchConfig ccsl = new CCSLaunchConfig(launchConfiguration);
        String cpuName = getThreadDMContext().getId();
        IEclipsePreferences preference = getPreference();
        if (ccsl.getProject(cpuName) != null
                && preference.getBoolean(
                        "RELOAD_ASSOCIATED_PROGRAM", //$NON-NLS-1$
                        false)) {
            return ccsl.getProgram(cpuName);
        }

        // The launch configuration is read at most once. If it holds no MRU program, mruProgram
        // stays null and is not looked up again until a program load sets it.
        if ((mruProgram == null) && !mruFromLaunchConfigRead) {
            // The saved MRU program is read from the launch configuration only
            // once and kept in the local variable afterwards.
            mruFromLaunchConfigRead = true;
            if (launchConfiguration != null) {
                String program = ccsl.getMRUProgram(cpuName);
                if (program != null) {
                    mruProgram = program;
                }
            }
        }

        return mruProgram;
    }

    /**
     * Updates the preference values
     */
    private synchronized void updatePreferenceValues() {
        IEclipsePreferences preference = getPreference();
        fHideSymbolsWithDollarSign = preference.getBoolean(
                "HIDE_SYMBOLS_WITH_DOLLAR_SIGN", false); //$NON-NLS-1$
        fHideSymbolsWithDoubleUnderScore = preference
                .getBoolean(
                        "HIDE_SYMBOLS_WITH_DOUBLE_UNDERSCORE", //$NON-NLS-1$
                        false);
        // Library symbols are hidden by default, while both name filters default to off.
        fHideLibrarySymbols = preference.getBoolean(
                "HIDE_LIBRARY_SYMBOLS", true); //$NON-NLS-1$
    }

    /**
     * Handle Preference Change
     *
     * <p>
     * This handles the preferences change in the context of the modules
     * service.
     * </p>
     *
     * @param event
     *            The event
     */
    @Override
    public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
        // Only the three symbol-filter keys trigger an update. Other debugger preferences are
        // ignored here.
        if ("HIDE_SYMBOLS_WITH_DOLLAR_SIGN".equals(event.getKey()) //$NON-NLS-1$
                || "HIDE_SYMBOLS_WITH_DOUBLE_UNDERSCORE".equals(event.getKey()) //$NON-NLS-1$
                || "HIDE_LIBRARY_SYMBOLS".equals(event.getKey())) { //$NON-NLS-1$
            /*
             * Run job in background to update the symbols we have. Multiple
             * configuration changes may trigger more than one event in a small
             * time
             */
            if (fPreferenceJob == null) {
                // One job instance is reused for every change. A burst of preference events
                // reschedules the same job instead of starting parallel updates.
                fPreferenceJob = new Job(
                        "Update Module Preferences") {  //$NON-NLS-1$

                    {
                        // A system job does not show up in the progress views.
                        setSystem(true);
                    }

                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        updatePreferenceValues();

                        // Notify the ui so that it is redrawn and in the
                        // correct order.
                        final DsfSession session = DsfSession
                                .getSession(getSessionId());
                        if (session != null) {
                            // DSF events are dispatched on the session executor thread. The
                            // session is looked up again there because it may have ended in the
                            // meantime.
                            session.getExecutor().execute(new Runnable() {

                                public void run() {
                                    DsfSession session = DsfSession
                                            .getSession(getSessionId());
                                    if (session != null) {
                                        // Views are collapsed first, then every module's root
                                        // element is reset so the new filters apply, then CONTENT
                                        // triggers a redraw.
                                        session.dispatchEvent(
                                                new ModulesLayoutChangedDMEvent(
                                                        getThreadDMContext(),
                                                        ModulesLayoutChangedDMEvent.ACTION.COLLAPSE),
                                                        null);
                                    }
                                    /*
                                     * We shall do a deep refresh here since the
                                     * symbols have changed
                                     */
                                    if (symbolFiles != null) {
                                        for(ModuleDMContext file : symbolFiles) {
                                            file.resetRootElement();
                                        }
                                    }

                                    if (session != null) {
                                        session.dispatchEvent(
                                                new ModulesLayoutChangedDMEvent(
                                                        getThreadDMContext(),
                                                        ModulesLayoutChangedDMEvent.ACTION.CONTENT),
                                                        null);
                                    }
                                }
                            });
                        }
                        return Status.OK_STATUS;
                    }
                };
            }
            // The 200 ms delay lets several preference keys that change together be applied in one
            // pass.
            fPreferenceJob.schedule(200);
        }
    }
}
