package com.ti.ccstudio.debug.internal.breakpoint;

import com.ti.ccstudio.debug.dsf.extensions.model.IAddress;
import com.ti.ccstudio.debug.dsf.extensions.model.ICCSBreakpoint;
import com.ti.ccstudio.debug.dsf.extensions.model.ISymbolInfo;
import com.ti.ccstudio.debug.internal.breakpoint.utils.CCSBreakpointUtils;
import com.ti.ccstudio.debug.internal.breakpoint.utils.PathUtils;
import com.ti.ccstudio.debug.internal.core.Address;
import com.ti.ccstudio.debug.internal.core.SymbolInfo;

import java.math.BigInteger;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * 
 * Concrete implementation of a CCS breakpoint.
 * 
 */
public class CCSBreakpoint extends Breakpoint implements ICCSBreakpoint {

	/**
	 * Breakpoint marker id - CCS specific
	 */
	public static final String MarkerType = "com.ti.ccstudio.debug.CCSBreakpointMarker"; //$NON-NLS-1$

	/**
	 * The date/time stamp that the breakpoint was created
	 */
	public static final String ATTR_TIMESTAMP = MarkerType + ".timeStamp"; //$NON-NLS-1$

	/*
	 * Hardware type attribute
	 */
	public static final String ATTR_HW_TYPE = MarkerType + ".hwType"; //$NON-NLS-1$

	/**
	 * Breakpoint type
	 */
	public static final String ATTR_TYPE = MarkerType + ".type"; //$NON-NLS-1$

	/**
	 * Is a hardware breakpoint
	 */
	public static final String ATTR_HARDWARE = MarkerType + ".hardware"; //$NON-NLS-1$

	/**
	 * File path attribute of the breakpoint
	 */
	public static final String ATTR_FILE_PATH = MarkerType + ".filePath"; //$NON-NLS-1$

	/**
	 * Line number attribute of the breakpoint
	 */
	public static final String ATTR_LINE_NUMBER = MarkerType + ".lineNumber"; //$NON-NLS-1$

	/**
	 * Symbol name of the breakpoint
	 */
	public static final String ATTR_SYMBOL_NAME = MarkerType + ".symbolName"; //$NON-NLS-1$

	/**
	 * Address location of the breakpoint
	 */
	public static final String ATTR_ADDRESS = MarkerType + ".address"; //$NON-NLS-1$
	public static final String ATTR_ADDRESS_PAGE = MarkerType + ".addressPage"; //$NON-NLS-1$
	public static final String ATTR_ADDRESS_BITSIZE = MarkerType + ".addressBitSize"; //$NON-NLS-1$

	/**
	 * Serialized data attribute of the breakpoint
	 */
	public static final String ATTR_SERIAL_DATA = MarkerType + ".serialData"; //$NON-NLS-1$

	/**
	 * Name of the thread associated with the breakpoint
	 */
	public static final String ATTR_THREAD_NAME = MarkerType + ".threadname"; //$NON-NLS-1$

	/**
	 * Attribute to indicate which icon mask to use.
	 */
	public static final String ATTR_ICONMASK = MarkerType + ".iconMask"; //$NON-NLS-1$

	/**
	 * Enable callback attribute
	 */
	public static final String ATTR_DS_ENABLE = MarkerType + ".dsEnableCallback"; //$NON-NLS-1$

	/**
	 * Resource path attribute of the breakpoint
	 */
	public static final String ATTR_RESOURCE_PATH = MarkerType + ".resourcePath"; //$NON-NLS-1$
	
	public static final String ATTR_DS_FIELPATH = MarkerType + ".dsFilePath"; //$NON-NLS-1$
	
	/**
	 * This flag is held only in memory and is never written to the marker.
	 */
	private boolean fDSCallback = false;
	
	/**
	 * Data attached to the breakpoint
	 */
	private Object fData = null;

	/**
	 * Clones this breakpoint, creating a corresponding marker for the given
	 * resource or using the resource of this breakpoint.
	 * 
	 * @param symbolInfo
	 *            the symbol information for the new breakpoint, or
	 *            <code>null</code>
	 * @exception CoreException
	 *                if marker creation or the attribute copy fails
	 */
	public CCSBreakpoint clone(ISymbolInfo symbolInfo) throws CoreException {

		// Create a new breakpoint instance
		CCSBreakpoint bp = new CCSBreakpoint();
		// Re-create the marker, setting the bp attributes
		IResource resource = getMarker().getResource();
		// Must change the resource in this case because we're creating a
		// file breakpoint on the workspace root when no resource is given.
		if (resource.equals(ResourcesPlugin.getWorkspace().getRoot())) {
			// A breakpoint that lives on the workspace root is moved to the resource for the
			// given symbol's file path.
			resource = PathUtils.getResource(symbolInfo != null ? symbolInfo
					.getFilePath() : null);
		}
		bp.setMarker(resource.createMarker(MarkerType));
		// Every marker attribute is copied, including type, address and the breakpoint ID, so
		// the clone matches this breakpoint's settings.
		bp.setAttributes(getMarker().getAttributes());
		// The data object is shared by reference, and the DS callback flag is not copied, so
		// it starts as false.
		bp.setData(getData());
		return bp;
	}

	/**
	 * Constructor needed for <code>clone()</code>
	 */
	public CCSBreakpoint() {

		// Nothing to do
	}

	/**
	 * Constructs a "across all targets" line breakpoint.
	 * 
	 * @param filePath
	 *            the file to create the line breakpoint for. The resource may
	 *            be none in which case, the breakpoint belongs to the
	 *            workspace.
	 * @param lineNumber
	 *            the line number of the line breakpoint
	 * @param enabled
	 *            whether the line breakpoint is initially enabled
	 * 
	 * @exception CoreException
	 *                if marker creation fails
	 */
	public CCSBreakpoint(String filePath, int lineNumber, boolean enabled)
			throws CoreException {

		this(2, null, new SymbolInfo(null, filePath,
				lineNumber), null, enabled);
	}

	/**
	 * Constructs a core line breakpoint.
	 * 
	 * @param marker
	 *            the resource to create the line breakpoint on
	 * @param filePath
	 *            the file to create the line breakpoint for. The resource may
	 *            be none in which case, the breakpoint belongs to the
	 *            workspace.
	 * @param lineNumber
	 *            the line number of the line breakpoint
	 * @param enabled
	 *            whether the line breakpoint is initially enabled
	 * 
	 * @exception CoreException
	 *                if marker creation fails
	 */
	public CCSBreakpoint(IResource marker, String filePath, int lineNumber,
			boolean enabled) throws CoreException {

		this(2, null, new SymbolInfo(null, filePath,
				lineNumber), marker, enabled);
	}

	/**
	 * Constructs an "across all targets" function breakpoint.
	 * 
	 * @param symbol
	 *            the name of the function to create the breakpoint for
	 * @param enabled
	 *            if the breakpoint is initial enabled
	 * @throws CoreException
	 */
	public CCSBreakpoint(String symbol, boolean enabled)
			throws CoreException {

		this(symbol, null, 0, enabled);
	}

	/**
	 * Constructs an "across all targets" function breakpoint.
	 * 
	 * @param symbol
	 *            the name of the function to create the breakpoint for
	 * @param filePath
	 *            the path to the file
	 * @param lineNumber
	 *            the line number at which this breakpoint was set
	 * @param enabled
	 *            if the breakpoint is initial enabled
	 * @throws CoreException
	 */
	public CCSBreakpoint(String symbol, String filePath, int lineNumber,
			boolean enabled) throws CoreException {

		this(3, null, new SymbolInfo(symbol,
				filePath, lineNumber), null, enabled);
	}

	/**
	 * Constructs an "across all targets" address breakpoint.
	 * 
	 * @param address
	 *            location to set the breakpoint on
	 * @param bitSize
	 *            the bit size of the address
	 * @param page
	 *            page (namespace) for the address. See {@link IAddress}.
	 * @param enabled
	 *            if the breakpoint is initially enabled
	 * @throws CoreException
	 */
	public CCSBreakpoint(BigInteger address, int bitSize, int page,
			boolean enabled) throws CoreException {

		this(address, bitSize, page, null, 0, enabled);
	}

	/**
	 * Constructs an "across all targets" address breakpoint.
	 * 
	 * @param address
	 *            location to set the breakpoint on
	 * @param bitSize
	 *            the bit size of the address
	 * @param page
	 *            page (namespace) for the address. See {@link IAddress}.
	 * @param filePath
	 *            the path to the file
	 * @param lineNumber
	 *            the line number at which this address breakpoint was set
	 * @param enabled
	 *            if the breakpoint is initially enabled
	 * @throws CoreException
	 */
	public CCSBreakpoint(BigInteger address, int bitSize, int page,
			String filePath, int lineNumber, boolean enabled)
			throws CoreException {

		this(1, new Address(address, bitSize, page),
				new SymbolInfo(null, filePath, lineNumber), null, enabled);
	}

	/**
	 * Constructs an "across all targets" breakpoint with the given attribute
	 * information.
	 * 
	 * @param type
	 *            breakpoint type. See {@link ICCSBreakpoint}
	 * @param address
	 *            the address location or <code>null</code>
	 * @param symbolInfo
	 *            the symbol information or <code>null</code>
	 * @param enabled
	 *            whether the breakpoint is initially enabled
	 * @exception CoreException
	 *                if marker creation fails
	 */
	public CCSBreakpoint(int type, IAddress address, ISymbolInfo symbolInfo,
			boolean enabled) throws CoreException {
		this(type, address, symbolInfo, null, enabled);
	}

	/**
	 * Constructs a CCS breakpoint on the given resource with the given
	 * attribute information.
	 * 
	 * @param type
	 *            breakpoint type. See {@link ICCSBreakpoint}
	 * @param address
	 *            the address location or <code>null</code>
	 * @param symbolInfo
	 *            the symbol information or <code>null</code>
	 * @param marker
	 *            the resource to associate this breakpoint with, or null if it
	 *            applies to all projects.
	 * @param enabled
	 *            whether the breakpoint is initially enabled
	 * @exception CoreException
	 *                if marker creation fails
	 */
	public CCSBreakpoint(final int type, final IAddress address, final ISymbolInfo symbolInfo,
			final IResource marker, final boolean enabled) throws CoreException {
		// Every marker write happens inside one workspace runnable, so resource change listeners
		// see a single batch once all attributes are set.
		IWorkspaceRunnable wr = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {

				// create corresponding marker
				boolean setResourcePath = true;
				IResource resource = marker;
				if (resource == null) {
					resource = PathUtils.getResource(symbolInfo != null ? symbolInfo
							.getFilePath() : null);
					// The resource was derived from the symbol's file path, so that path already
					// serves as the location and is not replaced.
					setResourcePath = false;
				}

				setMarker(resource
						.createMarker("com.ti.ccstudio.debug.CCSBreakpointMarker")); //$NON-NLS-1$

				setAttribute("org.eclipse.cdt.debug.ui.cDebug.capable_of_show_full_paths", true); //$NON-NLS-1$
				// The creation time is stored as epoch milliseconds in string form.
				setAttribute(ATTR_TIMESTAMP,Long.toString(System.currentTimeMillis()));
				setType(type);
				setEnabled(enabled);
				setAttribute(IBreakpoint.ID, getModelIdentifier());
				setAddress(address);
				ISymbolInfo realSymbol = symbolInfo;
				// When the marker sits on a real resource, the symbol info is copied into a fresh
				// SymbolInfo, so symbolInfo must be non-null whenever a marker is passed in or the
				// file path resolves to something other than the workspace root.
				if ( resource != ResourcesPlugin.getWorkspace().getRoot()) {
					realSymbol = new SymbolInfo(symbolInfo.getName(), symbolInfo.getFilePath(), symbolInfo.getLineNumber());
				} 
				// The marker is new, so with override false the location still comes from the
				// symbol's file path here.
				setSymbolInfo(realSymbol, false);
				// This runs after setSymbolInfo with override true, so a caller-supplied
				// resource's workspace path replaces the symbol's file path as the marker
				// location.
				if(setResourcePath)
					setResourceFilePath(PathUtils.getWorkspacePath(resource), true);
				// This must stay last because the message is built from the attributes written
				// above.
				CCSBreakpointUtils.updateMarkerMessage(CCSBreakpoint.this);
			}
		};
		run(wr);
	}

	@Override
	public String getModelIdentifier() {
		return "com.ti.ccstudio.debug.debugModel";
	}

	/**
	 * Executes the given runnable, as a single workspace operation scheduling
	 * rule.
	 * 
	 * @param wr
	 *            runnable to execute
	 * @exception CoreException
	 *                if the runnable fails
	 */
	protected void run(IWorkspaceRunnable wr) throws CoreException {
		// No progress monitor is passed, so the operation cannot report progress or be cancelled.
		ResourcesPlugin.getWorkspace().run(wr, null);
	}

	/**
	 * A missing ENABLED attribute counts as disabled, and a non-Boolean value throws
	 * ClassCastException.
	 */
	public static boolean isEnabled(Map<?, ?> attributes) {
		Object attr = attributes.get(IBreakpoint.ENABLED);
		if (attr == null) {
			return false;
		}
		return ((Boolean) attr).booleanValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.model.Breakpoint#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		try {
			// If the marker cannot be read, the breakpoint is reported as disabled instead of
			// throwing.
			return super.isEnabled();
		} catch (CoreException ce) {
			return false;
		}
	}

	public void setType(int type) throws CoreException {
		setAttribute(ATTR_TYPE, type);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ti.ccstudio.debug.dsf.extensions.model.ICCSBreakpoint#getType()
	 */
	@Override
	public int getType() throws CoreException {
		return getType(getMarker().getAttributes());
	}

	/**
	 * A missing or non-Integer type reads as 0.
	 */
	public static int getType(Map<?, ?> attributes) {
		Object obj = attributes.get(ATTR_TYPE);
		if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		}

		return 0;
	}

	@Override
	public boolean isHardware() throws CoreException {
		return isHardware(getMarker().getAttributes());
	}

	/**
	 * A missing or non-Boolean value reads as false.
	 */
	public static boolean isHardware(Map<?, ?> attributes) {
		Object obj = attributes.get(ATTR_HARDWARE);
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		}

		return false;
	}

	public void setAddress(IAddress address) throws CoreException {

		if (address != null) {
			setAttribute(ATTR_ADDRESS, address.toHexString());
			setAttribute(ATTR_ADDRESS_PAGE, address.getPage());
			setAttribute(ATTR_ADDRESS_BITSIZE, address.getBitSize());
		} else {
			// The casts pick the Object overload, and a null value removes the attribute from the
			// marker.
			setAttribute(ATTR_ADDRESS, (String) null);
			setAttribute(ATTR_ADDRESS_PAGE, (Integer) null);
			setAttribute(ATTR_ADDRESS_BITSIZE, (Integer) null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ti.ccstudio.debug.dsf.extensions.model.ICCSBreakpoint#getAddress()
	 */
	@Override
	public IAddress getAddress() throws CoreException {
		return getAddress(getMarker().getAttributes());
	}

	/**
	 * The address is stored as a hex string; an Integer value is also accepted and turned into
	 * hex. For example, "0x1F00" becomes "1F00", which parses to 7936.
	 */
	public static IAddress getAddress(Map<?, ?> attributes) {
		String addr = null;
		Object addrObj = attributes.get(ATTR_ADDRESS);
		if (addrObj instanceof String) {
			addr = (String) attributes.get(ATTR_ADDRESS);
		} else if (addrObj instanceof Integer) {
			Integer tmp = (Integer) attributes.get(ATTR_ADDRESS);
			addr = Integer.toHexString(tmp.intValue());
		}

		if (addr != null) {
			// Remove 0x if it is there
			addr = addr.replaceFirst("0x", ""); //$NON-NLS-1$ //$NON-NLS-2$

			// A "0X" prefix is not stripped, so parsing it throws NumberFormatException.
			BigInteger address = new BigInteger(addr, 16);
			Integer page = (Integer) attributes.get(ATTR_ADDRESS_PAGE);
			Integer bitSize = (Integer) attributes.get(ATTR_ADDRESS_BITSIZE);

			// An address is returned only when page and bit size are both stored as well;
			// otherwise the result is null.
			if (address != null && page != null && bitSize != null) {
				return new Address(address, bitSize.intValue(),
						page.intValue());
			}
		}

		return null;
	}

	public void setSymbolInfo(ISymbolInfo info, boolean override) throws CoreException {

		if (info != null) {
			// A null file path is stored as an empty string, so getSymbolInfo later sees a
			// non-null path.
			String filePath = (info.getFilePath() == null) ? "" : info //$NON-NLS-1$
					.getFilePath();
			setAttribute(ATTR_SYMBOL_NAME, info.getName());
			setAttribute(ATTR_FILE_PATH, filePath);
			setAttribute(ATTR_LINE_NUMBER, info.getLineNumber());
			setResourceFilePath(filePath, override);
			// The platform line attribute is written along with the CCS one; getSymbolInfo reads
			// it when platformLine is true.
			setAttribute(IMarker.LINE_NUMBER, info.getLineNumber());
		}

	}
	private void setResourceFilePath(String filePath, boolean override) throws CoreException
	{
		IMarker marker = ensureMarker();
		Object locAttr = marker.getAttribute(IMarker.LOCATION);
		// An existing non-blank location is kept unless override is set; a missing or
		// whitespace-only location is always replaced.
		if(override || locAttr == null || (locAttr instanceof String && ((String)locAttr).trim().length() == 0) ){
			Path path = new Path(filePath);
			// The location is stored in OS form, and the same string is used for the source handle
			// below.
			setAttribute(IMarker.LOCATION, path.toOSString());
			setAttribute("org.eclipse.cdt.debug.core.sourceHandle", path.toOSString()); //$NON-NLS-1$
		}
	}	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ti.ccstudio.debug.dsf.extensions.model.ICCSBreakpoint#getSymbolInfo()
	 */
	@Override
	public ISymbolInfo getSymbolInfo() throws CoreException {
		return getSymbolInfo(getMarker().getAttributes(), false);
	}

	public static ISymbolInfo getSymbolInfo(Map<?, ?> attributes,
			boolean platformLine) {
		String symbolName = (String) attributes.get(ATTR_SYMBOL_NAME);
		String filePath = (String) attributes.get(ATTR_FILE_PATH);
		Integer lineNumber = (platformLine ? (Integer) attributes
				.get(IMarker.LINE_NUMBER) : (Integer) attributes
				.get(ATTR_LINE_NUMBER));
		// Null is returned only when there is no symbol name and either the file path or the line
		// number is missing.
		if (symbolName == null && (filePath == null || lineNumber == null)) {
			return null;
		}
		return new SymbolInfo(symbolName, filePath, lineNumber);
	}

	public void setData(Object data) throws CoreException {
		fData = data;
	}

	public Object getData() throws CoreException {
		return fData;
	}

	public void setDSCallback(boolean callback) {
		fDSCallback = callback;
	}

	public boolean isDSCallback() {
		return fDSCallback;

	}
}
