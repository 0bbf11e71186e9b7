/*
 * Builds the text shown for a breakpoint from its type code, symbol info and address, then appends
 * a bracketed postfix giving hardware or software, whether it has a location, and whether it is
 * disabled. getBreakpointText dispatches on type 1 (address), 2 (source) or 3 (symbolic) to a
 * builder. Each builder writes its main location first and the secondary one in parentheses
 * through the shared append helpers. Any other type falls back to the marker's message attribute,
 * or the invalid-marker message, which alone gets no postfix.
 */
package com.ti.ccstudio.debug.internal.breakpoint.utils;

import com.ti.ccstudio.debug.dsf.extensions.model.IAddress;
import com.ti.ccstudio.debug.dsf.extensions.model.ICCSBreakpoint;
import com.ti.ccstudio.debug.dsf.extensions.model.ISymbolInfo;
import com.ti.ccstudio.debug.internal.breakpoint.Messages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class BreakpointLabelUtils {
    public static boolean isShowQualifiedNames = false;

    /**
     * Types 1 to 3 count as having a location. Unknown (0) or any other code returns false, so
     * getIdentityPostfix leaves out " BP" for them.
     */
    public static boolean hasLocationLabel(ICCSBreakpoint bp) throws CoreException {
        switch (bp.getType()) {
        case 1: /* address */
        case 2: /* source */
        case 3: /* symbolic */
            return true;
        default:
            return false;
        }
    }

    public static String getBreakpointText(ICCSBreakpoint bp,
            boolean qualified) throws CoreException {
        String label = getBreakpointText_(bp, qualified);
        // Only the exact invalid-marker message skips the postfix; a label taken from the marker's
        // message attribute still gets one.
        if (!Messages.Breakpoint__InvalidMarkerLabel.equals(label)) {
            /* append post fix to the label */
            String postfix = getIdentityPostfix(bp);
            if (postfix.length() > 0) {
                int startIndex = label.lastIndexOf(" ["); //$NON-NLS-1$
                int endIndex = label.lastIndexOf("]"); //$NON-NLS-1$
                // A label that already ends in a bracketed postfix is cut just before its " [", so
                // the postfix replaces it instead of being added twice. Brackets inside a name,
                // such as "arr[2]", are kept. Example: "main [S/W BP]" becomes "main", then
                // "main [H/W BP]".
                if (startIndex > -1 && endIndex == label.length() - 1 && endIndex > startIndex) {
                    label = label.substring(0, startIndex);
                }
                label = label + postfix;
            }
        }
        return label;
    }

    /**
     * All three queries run before any text is added, so a CoreException from any of them yields
     * "" rather than a partial postfix. Example: a hardware, source-type, disabled breakpoint
     * gives " [H/W BP - disabled]"; an enabled software breakpoint of type 0 gives " [S/W]".
     */
    public static String getIdentityPostfix(ICCSBreakpoint bp) {
        String postfix = ""; //$NON-NLS-1$
        try {
            boolean hasLocation = hasLocationLabel(bp);
            boolean hw = bp.isHardware();
            boolean enabled = bp.isEnabled();
            if (hw) {
                postfix += "H/W"; //$NON-NLS-1$
            }
            else {
                postfix += "S/W"; //$NON-NLS-1$
            }
            if (hasLocation) {
                postfix += " BP"; //$NON-NLS-1$
            }
            if (!enabled) {
                postfix += " - disabled"; //$NON-NLS-1$
            }
            /* wrap in brackets, preceded by a space */
            if (postfix.length() > 0) {
                postfix = " ["+postfix +"]"; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        catch (CoreException e) {
        }
        return postfix;
    }

    private static String getBreakpointText_(ICCSBreakpoint bp,
            boolean qualified) throws CoreException {
        switch (bp.getType()) {
        case 1:
            return getAddressTypeBreakpointText(bp, qualified);
        case 2:
            return getSourceTypeBreakpointText(bp, qualified);
        case 3:
            return getSymbolicTypeBreakpointText(bp, qualified);
        default: /* breakpoint is invalid */
            // The attribute is cast to String; when it is absent the fixed invalid-marker message
            // is used.
            String message = (String) bp.getMarker().getAttribute(
                    IMarker.MESSAGE);
            if (message != null) {
                return message;
            }
            return Messages.Breakpoint__InvalidMarkerLabel;
        }
    }

    public static String getSourceTypeBreakpointText(ICCSBreakpoint bp,
            boolean qualified) throws CoreException {
        ISymbolInfo info = bp.getSymbolInfo();
        StringBuffer label = new StringBuffer();
        appendSourceLabel(label, info, qualified, false);
        // The name is parenthesized only if a source part was written before it; otherwise it
        // stands alone.
        appendSymbolicLabel(label, info, qualified, label.length() > 0);
        return label.toString();
    }

    /**
     * A Long.MAX_VALUE address value is treated as unset and left out, so the label may be just
     * the symbol name.
     */
    public static String getSymbolicTypeBreakpointText(ICCSBreakpoint bp,
            boolean qualified) throws CoreException {
        ISymbolInfo symbolInfo = bp.getSymbolInfo();
        IAddress address = bp.getAddress();
        StringBuffer label = new StringBuffer();
        appendSymbolicLabel(label, symbolInfo, qualified, false);
        /*
         * Add the address if the address is set
         */
        if (address != null && address.getValue().longValue() != Long.MAX_VALUE) {
            appendAddressLabel(label, address, qualified, label.length() > 0);
        }
        return label.toString();
    }

    /**
     * For example "<hex> (main) "; with a null address the symbol name is written unparenthesized
     * instead.
     */
    public static String getAddressTypeBreakpointText(ICCSBreakpoint bp,
            boolean qualified) throws CoreException {
        ISymbolInfo symbolInfo = bp.getSymbolInfo();
        IAddress address = bp.getAddress();
        StringBuffer label = new StringBuffer();

        appendAddressLabel(label, address, qualified, false);
        appendSymbolicLabel(label, symbolInfo, qualified, label.length() > 0);

        return label.toString();
    }

    /**
     * When not qualified only the last path segment is shown, so "/proj/src/main.c" becomes
     * "main.c". A null line number is appended as "null".
     */
    protected static StringBuffer appendSourceLabel(StringBuffer label,
            ISymbolInfo info, boolean qualified, boolean parenthized) {
        if (info != null) {
            String filePath = info.getFilePath();
            Integer lineNumber = info.getLineNumber();

            if (parenthized) {
                label.append(" ("); //$NON-NLS-1$
            }

            if (!qualified) {
                label.append(new Path(filePath).lastSegment());
            } else {
                label.append(filePath);
            }
            label.append(", line "); //$NON-NLS-1$
            label.append(lineNumber);

            if (parenthized) {
                label.append(") "); //$NON-NLS-1$
            }

        }
        return label;
    }

    protected static StringBuffer appendSymbolicLabel(StringBuffer label,
            ISymbolInfo info, boolean qualified, boolean parenthized) {
        if (info != null) {
            String name = info.getName();
            // Null or blank names add nothing, so no empty "()" is produced.
            if (name != null && name.trim().length() > 0) {
                if (parenthized) {
                    label.append(" ("); //$NON-NLS-1$
                }

                label.append(name);

                if (parenthized) {
                    label.append(") "); //$NON-NLS-1$
                }
            }
        }
        return label;
    }

    protected static StringBuffer appendAddressLabel(StringBuffer label,
            IAddress address, boolean qualified, boolean parenthized) {
        if (address != null) {
            if (parenthized) {
                label.append(" ("); //$NON-NLS-1$
            }

            label.append(address.toHexString());

            if (parenthized) {
                label.append(") "); //$NON-NLS-1$
            }
        }
        return label;
    }

}
