/*
 * Static helpers for breakpoints of the debug model id "com.ti.ccstudio.debug.debugModel". They
 * build a debug message from marker attributes and find existing breakpoints by source line,
 * address or symbol through the Eclipse breakpoint manager. updateMarkerLocation rewrites a
 * breakpoint's marker from the locations the debug engine reports, replacing the breakpoint with a
 * clone when its source changes. The rest parse numeric and "file, line N" or "symbol:::file, line
 * N" expressions, evaluate expressions as DSF queries on the session executor, filter thread
 * contexts, and read or write the apply-to-all-threads preference. The static UI delegate must be
 * set through setUIDelegate before getOpenEditorPaths is called.
 */
package com.ti.ccstudio.debug.internal.breakpoint.utils;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.CCSUtil;
import com.ti.ccstudio.debug.IDebugFilter;
import com.ti.ccstudio.debug.SafeRunnable;
import com.ti.ccstudio.debug.dsf.extensions.model.IAddress;
import com.ti.ccstudio.debug.dsf.extensions.model.ICCSBreakpoint;
import com.ti.ccstudio.debug.dsf.extensions.model.ISymbolInfo;
import com.ti.ccstudio.debug.internal.Pair;
import com.ti.ccstudio.debug.internal.breakpoint.BreakpointTargetData;
import com.ti.ccstudio.debug.internal.breakpoint.CCSBreakpoint;
import com.ti.ccstudio.debug.internal.breakpoint.IBreakpointUIDelegate;
import com.ti.ccstudio.debug.internal.core.Address;
import com.ti.ccstudio.debug.internal.core.SymbolInfo;
import com.ti.ccstudio.debug.service.contexts.FrameDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.data.SymbolSourceFileInfo;
import com.ti.ccstudio.debug.sourcelookup.ReverseSearchPathManager;
import com.ti.debug.engine.IBreakpointLocation;
import com.ti.debug.engine.IBreakpointLocations;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.ILValue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * Utilities for breakpoints
 */
public final class BreakpointUtils {

    /**
     * True only when plugin debugging is on and the breakpoint component's flag is set; it is
     * computed once, when the class is initialized.
     */
    public static final boolean debug = CCSDebugPlugin.DEBUG
            && CCSDebugPlugin.debugComponent[IDebugFilter.BREAKPOINT
                    .ordinal()];

    /**
     * Null until setUIDelegate is called; shared by all callers of this class.
     */
    static IBreakpointUIDelegate UIDelegate = null;

    /**
     * Marks "no address reported" inside updateMarkerLocation, where it is tested with equals,
     * which compares BigInteger values.
     */
    private static final BigInteger MAX_ADDRESS_VAL = BigInteger
            .valueOf(Long.MAX_VALUE);

    public static IBreakpointUIDelegate getUIDelegate() {
        return UIDelegate;
    }

    private BreakpointUtils() {
    }

    public static void setUIDelegate(IBreakpointUIDelegate delegate) {
        UIDelegate = delegate;
    }

    public static IPath[] getOpenEditorPaths() {
        // Calling this before a delegate is set throws NullPointerException.
        return UIDelegate.getOpenEditorPaths();
    }

    public static String getDebugMessage(Map<?, ?> attributes,
            boolean qualified) throws CoreException {
        String message = ""; //$NON-NLS-1$
        ISymbolInfo symbolInfo = CCSBreakpoint.getSymbolInfo(attributes, false);
        IAddress address = CCSBreakpoint.getAddress(attributes);
        int type = CCSBreakpoint.getType(attributes);

        switch (type) {
        case 1: /* address */
            if (address != null) {
                message += " " + address.toHexString(); //$NON-NLS-1$
            }
            if (symbolInfo != null && symbolInfo.getName() != null
                    && symbolInfo.getName().length() > 0) {
                message += " (" + symbolInfo.getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            break;
        case 2: { /* source */
            String filePath = ""; //$NON-NLS-1$
            if (symbolInfo != null) {
                filePath = symbolInfo.getFilePath();
                // The qualified flag only affects the source case; unqualified keeps only the file
                // name.
                if (!qualified) {
                    filePath = new Path(filePath).lastSegment();
                }
                message += filePath + ", line " + symbolInfo.getLineNumber(); //$NON-NLS-1$
            }
            if (address != null) {
                message += " (" + address.toHexString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            break;
        }
        case 3: /* symbolic */
            if (symbolInfo != null) {
                String name = symbolInfo.getName();
                if (name != null) {
                    message += symbolInfo.getName();
                }
            }
            if (address != null) {
                message += " (" + address.toHexString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            break;
        case 0: /* unknown */
            message = "Unknown location"; //$NON-NLS-1$
            break;
        default:
            message = "Failed to retrieve marker info"; //$NON-NLS-1$
            break;
        }
        return message;
    }

    /**
     * Checks whether a source line breakpoint exists at the given file and
     * line number.
     *
     * @param filePath
     *            The source file associated with desired break point.
     * @param lineNumber
     *            Line number of the source line breakpoint to check.
     * @return breakpoint(s) found
     * @throws CoreException
     */
    public static IBreakpoint[] isSourceLineBreakpointExist(
            String filePath, int lineNumber) throws CoreException {
        // Every match is collected, not just the first, and an empty array means none. Paths are
        // compared by sameSourceHandle and line numbers by exact value.
        IBreakpointManager manager = DebugPlugin.getDefault()
                .getBreakpointManager();
        IBreakpoint[] pBps = manager
                .getBreakpoints("com.ti.ccstudio.debug.debugModel"); //$NON-NLS-1$
        ArrayList<ICCSBreakpoint> bps = new ArrayList<ICCSBreakpoint>();
        for (int i = 0; i < pBps.length; i++) {
            if (pBps[i] instanceof ICCSBreakpoint) {
                ICCSBreakpoint bp = (ICCSBreakpoint) pBps[i];
                /* only check source based breakpoint */
                if (bp.getType() == 2) {
                    ISymbolInfo symbolInfo = bp.getSymbolInfo();
                    if (symbolInfo != null
                            && sameSourceHandle(symbolInfo.getFilePath(),
                                    filePath)) {
                        if (lineNumber == symbolInfo.getLineNumber()) {
                            bps.add(bp);
                        }
                    }
                }
            }
        }

        return bps.toArray(new ICCSBreakpoint[bps.size()]);
    }

    /**
     * Checks whether a address breakpoint exists at the given address.
     *
     * @param address
     *            The address associated with desired break point.
     * @return breakpoint(s) found
     * @throws CoreException
     */
    public static IBreakpoint[] isAddressBreakpointExist(IAddress address)
            throws CoreException {
        // The match uses the argument's equals, so address must be non-null. Only type 1
        // breakpoints are considered.
        IBreakpointManager manager = DebugPlugin.getDefault()
                .getBreakpointManager();
        IBreakpoint[] pBps = manager
                .getBreakpoints("com.ti.ccstudio.debug.debugModel"); //$NON-NLS-1$
        ArrayList<ICCSBreakpoint> bps = new ArrayList<ICCSBreakpoint>();
        for (int i = 0; i < pBps.length; i++) {
            if (pBps[i] instanceof ICCSBreakpoint) {
                ICCSBreakpoint bp = (ICCSBreakpoint) pBps[i];
                /* only check address based breakpoint */
                if (bp.getType() == 1) {
                    IAddress bpAddress = bp.getAddress();
                    if (address.equals(bpAddress)) {
                        bps.add(bp);
                    }
                }
            }
        }
        return bps.toArray(new ICCSBreakpoint[bps.size()]);
    }

    /**
     * Checks whether a symbolic breakpoint exists for the given symbol name.
     *
     * @param symbolName
     *            The symbol name associated with desired break point.
     * @return breakpoint(s) found
     * @throws CoreException
     */
    public static IBreakpoint[] isSymbolicBreakpointExist(String symbolName)
            throws CoreException {
        // Names match exactly and case-sensitively; symbolName must be non-null.
        IBreakpointManager manager = DebugPlugin.getDefault()
                .getBreakpointManager();
        IBreakpoint[] pBps = manager
                .getBreakpoints("com.ti.ccstudio.debug.debugModel"); //$NON-NLS-1$
        ArrayList<ICCSBreakpoint> bps = new ArrayList<ICCSBreakpoint>();
        for (int i = 0; i < pBps.length; i++) {
            if (pBps[i] instanceof ICCSBreakpoint) {
                ICCSBreakpoint bp = (ICCSBreakpoint) pBps[i];
                /* only check symbolic breakpoint */
                if (bp.getType() == 3) {

                    ISymbolInfo symbolInfo = bp.getSymbolInfo();
                    if (symbolInfo != null
                            && symbolName.equals(symbolInfo.getName())) {
                        bps.add(bp);
                    }
                }
            }
        }
        return bps.toArray(new ICCSBreakpoint[bps.size()]);
    }

    /**
     * Determines if the two paths represent the same source file
     */
    private static boolean sameSourceHandle(String handle1, String handle2) {
        // A null handle never matches. When both strings are valid paths they are compared as
        // IPath segments; otherwise they are compared as raw strings.
        if (handle1 == null || handle2 == null) {
            return false;
        }

        IPath path1 = new Path(handle1);
        IPath path2 = new Path(handle2);
        if (path1.isValidPath(handle1) && path2.isValidPath(handle2)) {
            return path1.equals(path2);
        } else {
            return handle1.equals(handle2);
        }
    }

    /**
     * Process the string to make it suitable for serialization/deserialization
     *
     * @param input
     *            string to process
     * @param encode
     *            specify encode or decode operation
     * @return post processed String
     */
    public static String processSerializationString(String input,
            boolean encode) {
        // Encoding replaces each double quote with "#quote#", so a "b" becomes a #quote#b#quote#.
        // Decoding reverses this, and it also turns any literal "#quote#" already in the input
        // into a quote. Null passes through as null.
        if (input == null)
            return null;
        if (encode)
            return input.replaceAll("\"", "#quote#"); //$NON-NLS-1$//$NON-NLS-2$
        else
            return input.replaceAll("#quote#", "\""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /*
     * Update the marker location for the breakpoint based on the breakpoint location info obtained from DS.
     */
    public static void updateMarkerLocation(final CCSBreakpoint bp,
            com.ti.debug.engine.IBreakpoint dsBp,
            final ThreadDMContext threadDmc, final SafeRunnable callback) {
        try {
            IBreakpointLocations locations;
            int lineNum = 0;
            String symbol = ""; //$NON-NLS-1$
            String source = ""; //$NON-NLS-1$
            // The sentinel stays in place unless the location has an address, and it later becomes
            // a zero Address.
            BigInteger address = MAX_ADDRESS_VAL;
            short page = 0;

            locations = dsBp.getLocations();
            if (locations != null && locations.getCount() > 0) {
                IBreakpointLocation location = locations.getItem(0);
                // The checks run in priority order: a location that is both symbolic and source
                // based becomes type 3, not 2. A location of none of these kinds becomes type 0.
                if (location.isSymbolicBased())
                    bp.setType(3);
                else if (location.isSourceBased())
                    bp.setType(2);
                else if (location.isAddressBased())
                    bp.setType(1);
                else
                    bp.setType(0);

                if (location.hasSourceLocation()) {
                    int[] lineNo = new int[1];
                    String[] modifiedLine = new String[1];
                    source = location.getSourceLocation(lineNo, modifiedLine);
                    lineNum = lineNo[0];
                    // The attribute keeps the engine-reported path even if an address lookup later
                    // replaces source in the new symbol info.
                    bp.getMarker().setAttribute(
                            "com.ti.ccstudio.debug.CCSBreakpointMarker.dsFilePath", source); //$NON-NLS-1$
                }
                if (location.hasSymbolicLocation()) {
                    symbol = location.getSymbolicLocation(0L);
                }
                if (location.hasAddressLocation()) {
                    address = location.getAddressLocation2(0L).getAddress();
                    page = (short) location.getPage();
                }
            }

            final ISymbolInfo oldSymInfo = bp.getSymbolInfo();
            // resolve the source file from the address, if possible
            IPath srcPath = PathUtils.getSrcFromAddress(threadDmc, address);
            if (srcPath != null)
                source = srcPath.toOSString();

            final SymbolInfo newSymInfo = new SymbolInfo(symbol, source,
                    lineNum);
            // The sentinel maps to a zero Address with size 0 and page 0. A real address gets its
            // bit size from the thread context for its page.
            final IAddress newAddress = address.equals(MAX_ADDRESS_VAL)
                    ? new Address(BigInteger.ZERO, 0, 0)
                    : new Address(address,
                            threadDmc.addrSizeInBits(page), page);

            if (!newSymInfo.srcEquals(oldSymInfo)) {
                // update the marker within a workspace operation

                IWorkspace workspace = ResourcesPlugin.getWorkspace();
                // IWorkspace.run batches the marker removal and creation into one workspace
                // operation, so resource-change listeners see them together.
                workspace.run(new IWorkspaceRunnable() {
                    @Override
                    public void run(IProgressMonitor monitor)
                            throws CoreException {
                        try {
                            // create an updated clone and replace the old
                            // breakpoint with it
                            CCSBreakpoint cloneBp = bp.clone(newSymInfo);

                            cloneBp.setSymbolInfo(newSymInfo, true);
                            cloneBp.setAddress(newAddress);
                            // update message attribute accordingly
                            CCSBreakpointUtils.updateMarkerMessage(cloneBp);

                            IBreakpointManager mgr = DebugPlugin.getDefault()
                                    .getBreakpointManager();
                            BreakpointTargetData bpData = (BreakpointTargetData) bp
                                    .getData();
                            // Each data object's pendingMarkerUpdate is true only while its
                            // breakpoint is removed or added. Its data is detached from bp before
                            // removal, so bp holds no target data afterwards.
                            if (bpData != null)
                                bpData.pendingMarkerUpdate = true;
                            bp.setData(null);
                            // The true flag also deletes bp's marker.
                            mgr.removeBreakpoint(bp, true);
                            if (bpData != null)
                                bpData.pendingMarkerUpdate = false;
                            BreakpointTargetData cloneBpdata = (BreakpointTargetData) cloneBp
                                    .getData();
                            if (cloneBpdata != null)
                                cloneBpdata.pendingMarkerUpdate = true;
                            mgr.addBreakpoint(cloneBp);
                            if (cloneBpdata != null)
                                cloneBpdata.pendingMarkerUpdate = false;
                            // The result is stored on the callback before run, so run can read the
                            // new breakpoint.
                            callback.result = cloneBp;
                            callback.run();
                        } catch (CoreException e) {
                            // A CoreException ends the update and is logged; changes already
                            // made, such as the type, remain.
                            CCSDebugPlugin.log(e);
                            return;
                        }
                    }
                }, null);
            } else {
                // In-place path: the source is unchanged, so only the address, symbol info and
                // message are refreshed and callback is not run.
                bp.setAddress(newAddress);
                bp.setSymbolInfo(newSymInfo, false);
                // update the message attribute
                CCSBreakpointUtils.updateMarkerMessage(bp);
            }

        } catch (CoreException e2) {
            // Failures are logged; the caller gets no indication.
            CCSDebugPlugin.log(e2);
            return;
        }
    }

    /**
     * Determine whether the expression is a decimal or 0x-prefixed hex number
     *
     * @param expression
     *            the expression to be evaluated
     * @return true - if the expression represents a numeric value
     */
    public static boolean isNumeric(String expression) {
        // "0x1F" and "-5" are numeric. "1F", "0x" and "0X10" are not, since only a lowercase "0x"
        // prefix selects hex and an empty digit string fails to parse.
        if (expression == null) {
            return false;
        }

        try {
            if (expression.indexOf("0x") == 0) //$NON-NLS-1$
            {
                new BigInteger(expression.substring(2), 16);
            } else {
                new BigInteger(expression);
            }
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * Convert a decimal or 0x-prefixed hex expression to an integer
     *
     * @param expression
     *            the expression to be evaluated
     * @return the integer value, or <code>null</code> if not numeric
     */
    public static BigInteger convertToInteger(String expression) {
        // Uses the same prefix rule as isNumeric, so "0x10" gives 16 and "010" gives 10.
        // Non-numeric or null input gives null.
        if (isNumeric(expression)) {
            if (expression.indexOf("0x") == 0) //$NON-NLS-1$
            {
                return new BigInteger(expression.substring(2), 16);
            } else {
                return new BigInteger(expression);
            }
        }

        return null;
    }

    /**
     * Determine whether a given expression represents a source location. The
     * format is "file name, line no".
     *
     * @param expression
     *            the expression to be evaluated
     * @return the file name and line number if the format matches the source
     *         location, <code>null</code> otherwise.
     */
    public static Pair<String, Integer> isSourceLocation(String expression) {
        int TokenIndex = expression.indexOf(", line ");//$NON-NLS-1$
        boolean HasToken = TokenIndex > 0;

        if (HasToken) {
            String filename = expression.substring(0, TokenIndex);
            String strLineNo = expression.substring(TokenIndex + 7);
            strLineNo = strLineNo.trim();
            int lineNo = 0;
            try {
                lineNo = Integer.parseInt(strLineNo, 10);
            } catch (NumberFormatException e) {
                return null;
            }
            return new Pair<String, Integer>(filename, lineNo);
        }
        return null;
    }

    /**
     * Utility method to create {@link ISymbolInfo} from the formatted expression. The format of the expression is
     * <symbol:::filepath, line no.>, such as <symbol1:::main.asm, line 100>, or <main.asm, line 100>.
     *
     * @return {@link ISymbolInfo} object if the expression contains valid fields, <code>null</code> other wise.
     *
     */
    public static ISymbolInfo parseFormattedExpression(String expression) {
        String name = expression;
        Pair<String, Integer> srcLoc = null;
        int token = expression.indexOf(":::");
        if (token > 0) {// source with symbol
            name = expression.substring(0, token);
            srcLoc = isSourceLocation(expression.substring(token + 3));
        } else {
            srcLoc = isSourceLocation(expression);
            if (srcLoc != null) {
                // source
                name = null;
            }
        }

        if (srcLoc != null) {
            return new SymbolInfo(name, srcLoc.fFirst, srcLoc.fSecond);
        }

        if (name != null)// symbolic bp
        {
            return new SymbolInfo(name, null, null);
        }

        return null;
    }

    /**
     * The active stack frame is preferred, so evaluation uses that frame's scope. Without one, the
     * active thread is used, and without either the result is null. Evaluation failures reach here
     * as ExecutionException, are logged, and give null.
     */
    public static ILValue evaluateExpression(String expression) {
        try {
            FrameDMContext frameCtx = CCSUtil.getDebugContextProvider()
                    .getActiveStackframe();
            if (frameCtx != null) {
                return doEvaluateExpression(frameCtx.getSessionId(),
                        frameCtx.getTask(), frameCtx, expression);
            } else {
                ThreadDMContext threadCtx = CCSUtil.getDebugContextProvider()
                        .getActiveThread();
                if (threadCtx == null)
                    return null;
                return doEvaluateExpression(threadCtx.getSessionId(),
                        threadCtx.getTask(), expression);
            }
        } catch (ExecutionException e) {
            CCSDebugPlugin.log(e);
        }
        return null;
    }

    /**
     * Query.get blocks until execute has run on the session executor, so calling this from the
     * executor thread would wait on itself; the assert guards that.
     */
    private static ILValue doEvaluateExpression(String sessionId,
            final IDspTask dspTask, final FrameDMContext frameCtx,
            final String expression) throws ExecutionException {
        if (sessionId == null)
            return null;

        DsfSession session = DsfSession.getSession(sessionId);
        final DsfServicesTracker tracker = new DsfServicesTracker(
                CCSDebugPlugin.getBundleContext(), session.getId());
        DsfExecutor executor = session.getExecutor();
        assert !executor.isInExecutorThread();
        Query<ILValue> query = new Query<ILValue>() {
            @Override
            protected void execute(DataRequestMonitor<ILValue> rm) {
                try {
                    ILValue result = dspTask.evaluateExpressionInContext(
                            expression, 0L, frameCtx.getId());
                    rm.setData(result);
                } catch (Exception e) {
                    // Setting an error status makes query.get throw ExecutionException, which
                    // propagates to evaluateExpression.
                    rm.setStatus(CCSDebugPlugin.createCoreException(4, 0,
                            "Expression evaluation failed.", e).getStatus()); //$NON-NLS-1$
                }
                rm.done();
            }
        };

        executor.execute(query);
        try {
            return query.get();
        } catch (InterruptedException e) {
            CCSDebugPlugin.log(CCSDebugPlugin.createCoreException(
                    4, 0,
                    "Expression evaluation interrupted.", e)); //$NON-NLS-1$
            return null;
        } finally {
            // The tracker is disposed whether the query returns, is interrupted or fails.
            tracker.dispose();
        }
    }

    /**
     * Used when no stack frame is active, so the expression is evaluated on the task without a
     * frame context.
     */
    private static ILValue doEvaluateExpression(String sessionId,
            final IDspTask dspTask, final String expression)
            throws ExecutionException {
        if (sessionId == null)
            return null;

        DsfSession session = DsfSession.getSession(sessionId);
        final DsfServicesTracker tracker = new DsfServicesTracker(
                CCSDebugPlugin.getBundleContext(), session.getId());
        DsfExecutor executor = session.getExecutor();
        assert !executor.isInExecutorThread();
        Query<ILValue> query = new Query<ILValue>() {
            @Override
            protected void execute(DataRequestMonitor<ILValue> rm) {
                try {
                    ILValue result = dspTask.evaluateExpression2(expression);
                    rm.setData(result);
                } catch (Exception e) {
                    rm.setStatus(CCSDebugPlugin.createCoreException(4, 0,
                            "Expression evaluation failed.", e).getStatus()); //$NON-NLS-1$
                }
                rm.done();
            }
        };

        executor.execute(query);
        try {
            return query.get();
        } catch (InterruptedException e) {
            CCSDebugPlugin.log(CCSDebugPlugin.createCoreException(
                    4, 0,
                    "Expression evaluation interrupted.", e)); //$NON-NLS-1$
            return null;
        } finally {
            tracker.dispose();
        }
    }

    /**
     * For example, belongsTo(2, 1, 2, 3) is true, and an empty collection always gives false.
     */
    public static boolean belongsTo(int value, int... collection) {
        for (int item : collection) {
            if (value == item)
                return true;
        }
        return false;
    }

    /**
     * A thread is kept when its reverse search resolves filePath to a source file. Input order is
     * kept, and a null filePath gives an empty array.
     */
    public static ThreadDMContext[] filterThreadForLocation(
            ThreadDMContext[] threadDmcs, String filePath) {
        List<ThreadDMContext> filteredThreadDmc = new ArrayList<ThreadDMContext>();
        if (filePath != null) {
            for (ThreadDMContext threadDmc : threadDmcs) {
                ReverseSearchPathManager manager = new ReverseSearchPathManager(
                        threadDmc, filePath);
                SymbolSourceFileInfo fileInfo = manager
                        .getRealtiveSourceFile();
                if (fileInfo != null) {
                    filteredThreadDmc.add(threadDmc);
                }
            }
        }

        return filteredThreadDmc.toArray(new ThreadDMContext[0]);
    }

    /*
     * Keeps only the threads that are also contained in the given set
     */
    public static ThreadDMContext[] filterThreadInSet(
            ThreadDMContext[] threadDmcs, ThreadDMContext[] inSet) {
        List<ThreadDMContext> filteredThreadDmcs = new ArrayList<ThreadDMContext>();
        // Membership uses ThreadDMContext equals and hashCode. Order and duplicates from
        // threadDmcs are kept.
        Set<ThreadDMContext> set = new HashSet<ThreadDMContext>(
                Arrays.asList(inSet));
        for (ThreadDMContext threadDmc : threadDmcs) {
            if (set.contains(threadDmc))
                filteredThreadDmcs.add(threadDmc);
        }
        return filteredThreadDmcs.toArray(new ThreadDMContext[0]);
    }

    public static boolean isApplyToAllThreads() {
        // Null scope list means the preference service's default lookup order is searched; false
        // when unset.
        return Platform
                .getPreferencesService()
                .getBoolean(
                        "com.ti.ccstudio.debug", //$NON-NLS-1$
                        "CREATE_BREAKPOINT_FOR_THREADS", //$NON-NLS-1$
                        false, null);
    }

    public static void setApplyToAllThreads(boolean value) {
        // Writes the instance scope node and key that isApplyToAllThreads reads; no flush is done
        // here.
        IEclipsePreferences node = new InstanceScope().getNode("com.ti.ccstudio.debug"); //$NON-NLS-1$
        node.putBoolean("CREATE_BREAKPOINT_FOR_THREADS", value); //$NON-NLS-1$
    }
}
