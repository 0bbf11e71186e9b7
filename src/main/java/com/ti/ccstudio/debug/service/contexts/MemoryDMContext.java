/*
 * Gives one thread's debug session read and write access to target memory by two routes: directly
 * through the task's memory access object, which fills a DSF request monitor with MemoryByte
 * values, and through a shared memory server, which the thread gets lazily from the
 * MemoryServerManager and hands back on dispose. When the target connects after a server was
 * fetched, a listener swaps in a fresh server on the session executor, tells registered change
 * listeners, then releases the old one. Writes that the server rejects may be retried after the
 * data is evaluated as an expression; synchronous evaluation blocks the caller for up to TIME_OUT
 * milliseconds.
 */
package com.ti.ccstudio.debug.service.contexts;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.internal.IMemoryServerProxy;
import com.ti.ccstudio.debug.memoryserver.MemoryRequestParameters;
import com.ti.ccstudio.debug.memoryserver.MemoryServerManager;
import com.ti.ccstudio.debug.memoryserver.TileConversionParameters;
import com.ti.ccstudio.debug.memoryserver.configoptions.ClientConfigOptions;
import com.ti.ccstudio.debug.memoryserver.configoptions.MemoryView;
import com.ti.ccstudio.debug.memoryserver.enums.EnumDspValueType;
import com.ti.ccstudio.debug.memoryserver.enums.EnumMemoryRequestErrorCodes;
import com.ti.ccstudio.debug.memoryserver.enums.EnumStringFormatStyle;
import com.ti.ccstudio.debug.memoryserver.interfaces.IMemoryRequestClient;
import com.ti.ccstudio.debug.memoryserver.interfaces.IMemoryServer;
import com.ti.ccstudio.debug.memoryserver.interfaces.ITiledMemoryRequestClient;
import com.ti.debug.engine.IDspMemory;
import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.IMemoryAccess;
import com.ti.debug.engine.ITargetConnection;
import com.ti.debug.engine.IValue;
import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.data.IMemoryAccessEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.xpcom.XPCOMException;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * Data model context for target memory access of a thread.
 * 
 */
@ThreadSafe
public class MemoryDMContext extends ThreadChildDMContext {
	/**
	 * Listeners told of each server swap; being a set, adding the same listener twice registers it
	 * once.
	 */
	private HashSet<IMemoryServerChangeListener> memoryServerChangeListeners = new HashSet<IMemoryServerChangeListener>();

	/**
	 * Milliseconds syncEvaluateExpression waits for an evaluation result before it throws.
	 */
	public static final int TIME_OUT = 2000;

	public MemoryServerManager memoryServerMgr = null;
	private IMemoryServer memoryServer = null;
	/**
	 * True only when the current server was fetched while the connection status was CONNECTED;
	 * while false, the next connect event fetches a replacement.
	 */
	boolean wasMemoryServerAcquiredAfterConnected = false;
	private Collection<MemoryView> supportedMemoryViews;
	private ClientConfigOptions clientCfgOptions = null;
	/**
	 * Volatile so the executor task in onConnectedListener sees a dispose made on another thread.
	 */
	private volatile boolean isDisposed = false;
	private IMemoryServerProxy fMemoryServerProxy = null;
	public void registerMemoryServerChange(IMemoryServerChangeListener listener)
	{
		this.memoryServerChangeListeners.add(listener);
	}

	public void unregisterMemoryServerChange(IMemoryServerChangeListener listener)
	{
		this.memoryServerChangeListeners.remove(listener);
	}

	/**
	 * The field initializer for onConnectedListener has already run when this body starts, so the
	 * listener added here is non-null; dispose must remove it again.
	 */
	public MemoryDMContext(ThreadDMContext threadCtx) {
		super(threadCtx, "Memory");
		
		threadCtx.getTask().getTargetConnection().onConnected().addISimpleEventListener(onConnectedListener);
	}

	public static enum EnumReasonForMemoryRequestState {
		ACCESSING_DATA,
		UPDATING_VIEW,
		REQUEST_COMPLETED
	}

	public static interface IMemoryServerChangeListener {
		public void memoryServerChanged(IMemoryServer oldServer, IMemoryServer newServer);
	}

	
	/**
	 * Replaces a server fetched before the target was connected; when no server is held yet,
	 * nothing happens, since getMemoryServer fetches one lazily.
	 */
	private ISimpleEventListener onConnectedListener = new ISimpleEventListener() {
		
		@Override
		public void onEvent() {
			if (memoryServer != null && !wasMemoryServerAcquiredAfterConnected ) {
				final IMemoryServer oldMemoryServer = memoryServer;
				DsfSession session = DsfSession.getSession(getSessionId());
				
				// The swap runs later on the DSF session executor, so the disposed flag is checked
				// again inside.
				session.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						// A context disposed meanwhile has released its server and takes no new one.
						if (isDisposed)
							return;
						acquireMemoryServer();
						// A failed fetch keeps none rather than the old one, which is released below.
						if (memoryServer == oldMemoryServer)
							memoryServer = null;
						
						// Listeners are copied to an array first, so a listener may unregister
						// itself during the callback without disturbing the loop.
						IMemoryServerChangeListener[] list = MemoryDMContext.this.
								memoryServerChangeListeners.toArray(new IMemoryServerChangeListener[0]);
						for (IMemoryServerChangeListener listener : list) {
							listener.memoryServerChanged(oldMemoryServer, memoryServer);
						}

						//old memory server must called to dispose
						getMemoryServerManager().releaseMemoryServer(oldMemoryServer);
				
					}
				});
				
				
				
				
			}
		}
	};
	
	public void dispose() {
		// Dispose runs at most once; later calls do nothing.
		if (!isDisposed) {
			isDisposed = true;
			getThreadDMContext().getTask().getTargetConnection().onConnected().
				removeISimpleEventListener(onConnectedListener);
			
			releaseMemoryServer();
		}
		
	}
	
	private void releaseMemoryServer() {
		if (memoryServer != null) {
			getMemoryServerManager().releaseMemoryServer(memoryServer);
			memoryServer = null;
		}
		
	}

	/**
	 * The connection status is read before the fetch, so the flag records whether the server came
	 * from a connected target, and a connect that happens during the fetch still triggers one
	 * refresh later.
	 */
	private void acquireMemoryServer() {
    	try {

    		ITargetConnection.ConnectionStatus status = getTask().getTargetConnection().getConnectionStatus2();
			memoryServer =  getMemoryServerManager().getMemoryServer(getTask());
			
			wasMemoryServerAcquiredAfterConnected = 
					(status == ITargetConnection.ConnectionStatus.CONNECTED);
			if (fMemoryServerProxy != null) {
				fMemoryServerProxy.updateContext(getThreadDMContext());
			}

			// Supported views are refreshed with every fetch and stay null until the first
			// successful one.
			supportedMemoryViews = memoryServer.getSupportedViews();
    	} catch (XPCOMException e) {
    	
    	}
	}
	
    /**
     * Fetches the server on first use; the result is null if fetching fails and no server was held
     * before.
     */
    public IMemoryServer getMemoryServer() {
    	if( memoryServer == null) {
    		acquireMemoryServer();
    	}
        return (memoryServer);
    }

    private MemoryServerManager getMemoryServerManager() {
    	if( memoryServerMgr == null) {
    		memoryServerMgr = MemoryServerManager.getInstance();
    	}
        return (memoryServerMgr);
    }
    
    public Collection<MemoryView> getSupportedMemoryViews() {
    	return supportedMemoryViews;
    }

    /**
     * Fetched from the server once and cached; later calls return the same options object.
     */
    public ClientConfigOptions getMemoryServerClientConfigOptions() {
    	if (clientCfgOptions == null) {
    		clientCfgOptions = getMemoryServer().getClientConfigOptions();	
    	}
    	
    	return (clientCfgOptions);
    }

    /**
     * Reads count elements of wordSize each at address plus offset on the given page, then
     * completes rm asynchronously from the read callback, or fails it with code 10004.
     */
    public void getMemory(IAddress address, final short memoryPage, final long offset,
    		final int wordSize, final int count, final DataRequestMonitor<MemoryByte[]> rm) {
    	
    	String error = null;
    	
    	IDspValue addr = null;
    	IDspMemory mem = null;
    	IMemoryAccess memoryAccess = null;
    	
        try {
    	
	        // The target address is taken as an int, e.g. address 0x1000 with offset 4 gives 4100.
	        final int addressAndOffeset = address.getValue().add(BigInteger.valueOf(offset)).intValue();
	        
	        memoryAccess = getTask().getMemoryAccess();
	
	        addr = memoryAccess.createDspValue(IDspValue.Type.POINTER, addressAndOffeset);
	        
	        if (addr == null) {
	        	error = "Memory at address "+addressAndOffeset+" cannot be read!";
	        	// Returning here still runs the finally block, which fails rm with the message
	        	// just set.
	        	return;
	        }
	        
	        mem = memoryAccess.createDspMemory(addr, count * wordSize, memoryPage);
	        if (mem == null) {
	        	error = "Memory at address "+addressAndOffeset+" cannot be read!";
	        	return;
	        }
	        
	        // Only a failure before this call is reported by the outer finally; after it, rm is
	        // completed or failed inside the callback.
	        memoryAccess.requestMemoryRead(mem, new IObjectEventListener<IMemoryAccessEventData>() {
				
				@Override
				public void onEvent(IMemoryAccessEventData data) {
					String error = null;
					
					IDspValue eachByte = null;
					try {
					
						if (data.wasRequestAborted() == true) {
							error = "Memory requrst at address "+addressAndOffeset+" was canceled!";
							return;
						}
						
	        			IDspMemory memory = data.getMemory();
	        			
	        			if (memory == null) {
	        				error = "Memory at address "+addressAndOffeset+" cannot be read!";
	        				return;
	        			}
	        			
	        			int memoryLength = memory.getLength();
	        			// One CHAR value is reused as the buffer for every element read.
	        			eachByte = getUser().createDspValue(IDspValue.Type.CHAR, 0);
	        			if (eachByte == null) {
	        				error = "Memory at address "+addressAndOffeset+" cannot be read!";
	        				return;
	        			}
	        			
	        			final MemoryByte[] memByte = new MemoryByte[memoryLength] ;
	        			
	        			for (int i = 0; i < memoryLength; i++) {
	        				memory.getDspValue(eachByte, i);
	        				// The cast to byte keeps only the low 8 bits of each element, e.g.
	        				// 0x1A5 becomes 0xA5.
	        				long dspValue1 = eachByte.toLong();
	        				//TODO: need to consider byte order here
	        				memByte[i] = new MemoryByte((byte) dspValue1);
	        			}
	        			
	        			rm.setData(memByte);
						rm.done();
	        			
					} catch (Exception e) {
						error = e.getMessage() != null ? e.getMessage() : e.toString();
					} finally {
						if (error != null) {
							CCSDebugPlugin.failRequest(rm,
									10004, error);
						}
					}
				}
			});
	        
        
	        
        } catch (Exception e) {
        	error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally{
			if (error != null) {
				CCSDebugPlugin.failRequest(rm,
						10004, error);
			} 
        }
    	
    }

    /**
     * Forwards the read to the memory server, which delivers the data to clientRequestHandler; rm
     * only reports whether the request was accepted.
     */
    public void getMemory(IAddress address, int count,
    		MemoryRequestParameters dataReqParams,
    		IMemoryRequestClient clientRequestHandler,
    		DataRequestMonitor<Object> rm) {
		if (!(rm instanceof DataRequestMonitor)) {
			rm.done();
		} 
		
		String error = null;

		try {

			String[] strErrorInfo = { "" };
			// requestId and strErrorInfo are one-element out parameters that the server may fill.
			long[] requestId = new long[1];
			String string = "MemoryDMContext::getMemory(): "
					+ "address " + address.toHexAddressString() + ", count " + count
					+ " calls MemoryServer.requestTargetMemoryRead()";
			printInfo(string);

			EnumMemoryRequestErrorCodes errorCode = getMemoryServer()
					.requestTargetMemoryRead(this, address.getValue()
							.longValue(), count, dataReqParams,
							clientRequestHandler, null, requestId, strErrorInfo);

			// A non-OK code fails rm with the code's name as the message.
			if (!errorCode.equals(EnumMemoryRequestErrorCodes.OK)) {
				error = errorCode.toString();
			} 
		} catch (Exception e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (error != null) {
				CCSDebugPlugin.failRequest(rm,
						10004, error);
			} else {
				 rm.done();
			}
		}
	}
    
    
    public void getTiledMemory(final IAddress address, final int count,
    		final MemoryRequestParameters dataReqParams,
    		final TileConversionParameters tileConversionParams,
    		final ITiledMemoryRequestClient clientRequestHandler,
    		final DataRequestMonitor<Object> rm) {
		if (!(rm instanceof DataRequestMonitor)) {
			rm.done();
		} 

		String error = null;

		try {

			String[] strErrorInfo = { "" };
			long[] requestId = new long[1];

			EnumMemoryRequestErrorCodes errorCode = getMemoryServer()
					.requestTiledTargetMemoryRead(this, dataReqParams, 
							tileConversionParams, clientRequestHandler, null, requestId,
							strErrorInfo);

			if (!errorCode.equals(EnumMemoryRequestErrorCodes.OK)) {
				error = errorCode.toString();
			} 
		} catch (Exception e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (error != null) {
				CCSDebugPlugin.failRequest(rm,
						10004, error);
			} else {
				 rm.done();
			}
		}
	}
    
    
    /**
     * Asks the server to write data as a string; if it cannot create the request, the text is
     * evaluated as an expression and the write is tried once more with the formatted value.
     */
    public void setMemory(IAddress address, String data,
    		MemoryRequestParameters dataReqParams,
    		IMemoryRequestClient clientRequestHandler,
    		DataRequestMonitor<Object> rm)
    {
    	try {
    		String data_value = data;
	        String[] strErrorInfo = {""};
	        long[] nextAddr = new long[1];
	        
	    	EnumMemoryRequestErrorCodes errorCode = getMemoryServer().requestTargetMemoryWrite_String(this, address.getValue().longValue(), 
	    				data_value, dataReqParams, clientRequestHandler, null, nextAddr, strErrorInfo);
	    	// Only this error code leads to a retry; any other non-OK code fails rm straight away.
	    	if (errorCode.equals(EnumMemoryRequestErrorCodes.MEMORY_ACCESS_REQUEST_CREATION_FAILED)) { // need convert data type
		    	try {
		    		String value = syncEvaluateExpressionToString(data, dataReqParams.getDSPStringFormat());
			    	if (value != null) {
			    		// The retry changes dataReqParams itself, so the caller's object keeps
			    		// DSP_FLOAT or DSP_DOUBLE afterwards.
			    		EnumDspValueType dspValueType = dataReqParams.getDSPValueType();
			    		if (dspValueType.equals(EnumDspValueType.DSP_IEEE_FLOAT)) { // float
			    			dataReqParams.setDSPValueType(EnumDspValueType.DSP_FLOAT);
			    		} else if (dspValueType.equals(EnumDspValueType.DSP_IEEE_DOUBLE)) { // double
			    			dataReqParams.setDSPValueType(EnumDspValueType.DSP_DOUBLE);
			    		}
			    		errorCode  = getMemoryServer().requestTargetMemoryWrite_String(this, address.getValue().longValue(), 
				    				value, dataReqParams, clientRequestHandler, null, nextAddr, strErrorInfo);
			    	}
		    	} catch (Exception eMessage) {
		    		
		    	}
	    	}
	    	 
	        if(!errorCode.equals(EnumMemoryRequestErrorCodes.OK))
	            CCSDebugPlugin.failRequest(rm, 10004, errorCode.toString());
	        else {
	        	rm.done();
	        }
    	} catch (Exception e) {
    		CCSDebugPlugin.failRequest(rm, 10004, e.toString());
    	}
    }
    /**
     * Writes count elements of wordSize bytes each from bytes to address plus offset on the given
     * page, then completes or fails rm from the write callback.
     */
    public void setMemory(final IAddress address, final short memoryPage,
    		long offset, final int wordSize, final int count,
    		final byte[] bytes, final RequestMonitor rm) {
    	
        String error = null;
        
    	IDspValue addr = null;
    	IDspMemory mem = null;
    	IMemoryAccess memoryAccess = null;
    	
        try {
    	
	        final int addressAndOffeset = address.getValue().add(BigInteger.valueOf(offset)).intValue();
	        
	        memoryAccess = getTask().getMemoryAccess();
	
	        addr = memoryAccess.createDspValue(IDspValue.Type.POINTER, addressAndOffeset);
	        
	        if (addr == null) {
	        	error = "Memory at address "+addressAndOffeset+" cannot be read!";
	        	return;
	        }
	        
	        mem = memoryAccess.createDspMemory(addr, count * wordSize, memoryPage);
	        if (mem == null) {
	        	error = "Memory at address "+addressAndOffeset+" cannot be read!";
	        	return;
	        }
	        
	        IDspValue tempDspValue = memoryAccess.createDspValue(IDspValue.Type.UCHAR, 0L);
	        // A temporary UCHAR value is asked for the unsigned type closest to 8 * wordSize bits,
	        // e.g. 16 bits for wordSize 2, and then disposed.
	        IDspValue.Type memType = tempDspValue.bestMatchedUDataTypeType(8 * wordSize, (short) 0);
	        tempDspValue.dispose();
	        
	        IDspValue eachByte = memoryAccess.createDspValue(memType, 0L);
	        for (int i = 0; i < count; i++) {
				//TODO: need to consider byte order here
	        	if (wordSize == 1) {
	        		// With wordSize 1, each byte is assigned as a signed value, e.g. 0xFF becomes
	        		// -1.
	        		eachByte.assignLong(bytes[i]);
	        	} else {
	        		// The wordSize bytes of element i, the first one lowest.
	        		long value = 0;
	        		// Example: wordSize 2 with bytes 0x34, 0x12 gives 0x12 on the first pass, then
	        		// 0x1234.
	        		for (int j = wordSize - 1; j >= 0; j--)
	        			value = value << 8 | bytes[i * wordSize + j] & 0xFF;
	        		eachByte.assignLong(value);
	        	}
				mem.setDspValue(eachByte, i);
			}
	        
	        memoryAccess.requestMemoryWrite(mem, new IObjectEventListener<IMemoryAccessEventData>() {
				
				@Override
				public void onEvent(IMemoryAccessEventData data) {
					// An aborted or failed write fails rm with code 10004, as a read does.
					if (data.wasRequestAborted() || data.getMemory() == null) {
						CCSDebugPlugin.failRequest(rm, 10004, "Memory write at address "+addressAndOffeset+" failed!");
						return;
					}
					rm.done();
				}
			});
	        
        } catch (Exception e) {
        	error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally{
			if (error != null) {
				CCSDebugPlugin.failRequest(rm,
						10004, error);
			} 
        }
    }

	/**
	 * The proxy gets the thread context at once and again each time a server is fetched; passing
	 * null throws here.
	 */
	public void setMemoryServerProxy(IMemoryServerProxy proxy) {
		this.fMemoryServerProxy = proxy;
		fMemoryServerProxy.updateContext(getThreadDMContext());
	}
	
	/**
	 * Evaluates asynchronously; cb receives a null value when the evaluation reports an error or
	 * when the lvalue, its value or its DSP value is missing, and always receives the raw data.
	 */
	void evalExpression(String expression, final EnumStringFormatStyle formatStyle, final IExprEvaluation cb) {
		getThreadDMContext().getTask().getExpressionEvaluator().requestEvaluation(expression, new IObjectEventListener<IExpressionEvaluationData>() {
			
			@Override
			public void onEvent(IExpressionEvaluationData data) {
				String error = data.getErrorMessage();
				if (error != null && error.length() > 0) {
					cb.result(null, data);
				} else {
					ILValue lv = data.getLValue();
					IValue tmp = lv != null ? lv.getValue() : null;
					IDspValue dspValue = tmp != null ? tmp.getDspValue() : null;
					String value = dspValue != null ? dspValueToString(dspValue, formatStyle) : null;
					cb.result(value, data);
				}
				
			}
		});
	}
	
	/**
	 * CHARACTER and PACKED_CHAR share one format; any style not listed falls back to toString.
	 */
	String dspValueToString(IDspValue dspValue, EnumStringFormatStyle formatStyle) {
		String valueString = "";
		switch (formatStyle)  {
		  case C_STYLE_HEX: // C style hex, e.g. 0xAB
			  valueString =  dspValue.toStringCStyleHex();
			  break;
			  
		  case TI_STYLE_HEX: // TI style hex, e.g. 0AB00h or AB0016
			  valueString =  dspValue.toStringTIStyleHex();
			  break;
	
		  case SIGNED_INTEGER: // signed integer, e.g. 123
			  valueString =  dspValue.toStringSignedInt();
			  break;
			  
		  case UNSIGNED_INTEGER: // unsigned integer, e.g. 456
			  valueString =  dspValue.toStringUnsignedInt();
			  break;
			  
			 
		  case CHARACTER: // character, e.g. 'a'
		  case PACKED_CHAR: // packed character, e.g. " AB C"
			  valueString =  dspValue.toStringChar();
			  break;
	
		  case TI_STYLE_BINARY: // TI style binary:  00110001b
			  valueString =  dspValue.toStringTIStyleBinary();
			  break;
	
		  case REAL: // Real, e.g. 12.345
			  valueString =  dspValue.toStringReal();
			  break;
	
		  case SCIENTIFIC: // Scientific, e.g. -6.789e+015
			  valueString =  dspValue.toStringScientific();
			  break;
	
		  default:
			  valueString =  dspValue.toString();
		  	  break;
		
		}
		
		return valueString;
	}
	
	/**
	 * Returns an empty string when the evaluation yields no DSP value.
	 */
	private String syncEvaluateExpressionToString(String expression, EnumStringFormatStyle formatStyle) throws Exception {
		String valueString = "";
		
		IDspValue dspValue = syncEvaluateExpression(expression);
		if (dspValue != null) {
			valueString = dspValueToString(dspValue, formatStyle);
		}
		
		return valueString;
	}
	
	/**
	 * Blocks the calling thread, so it must not run where the evaluation result is delivered.
	 */
	private IDspValue syncEvaluateExpression(String expression) {
		long previousTime = 0;
		IExpressionEvaluationData[] result = new IExpressionEvaluationData[1];
		IDspValue dspValue = null;
		// A new String object per call gives each call its own monitor, so concurrent evaluations
		// do not wake each other.
		Object expressionEvaluationLock = new String("ExpressionEvalLock");
		ThreadDMContext tdm = this.getThreadDMContext();
		if (tdm == null) {
			return dspValue;
		}
		synchronized (expressionEvaluationLock) {
			// The request is issued while the lock is held, so a callback on another thread cannot
			// notify until wait has released it.
			tdm.getTask().getExpressionEvaluator().requestEvaluation(expression, new ExpressionEvaluationEventListener(result, expressionEvaluationLock), false);
			previousTime = System.currentTimeMillis();
			try {
				expressionEvaluationLock.wait(TIME_OUT);
			} catch (InterruptedException ex) {}
		}
		// Timeout is judged by elapsed time, e.g. a wait that returns after 300 ms continues,
		// while one that runs the full 2000 ms throws.
		if (System.currentTimeMillis() - previousTime >= TIME_OUT) {
			throw new RuntimeException("Time out for evaluating expression " + expression, null);
		}
		// A null result after an early wake returns null instead of throwing.
		if (null != result[0]) {
			String errorMessage = result[0].getErrorMessage();
			if(null!= errorMessage && errorMessage.length() > 0){
				CCSDebugPlugin.log(expression + " cannot be evaluated. " + errorMessage);
				throw new RuntimeException(expression + " cannot be evaluated. " + errorMessage);
			}
			try{
				// A missing lvalue or value throws inside this chain and is rethrown as a
				// RuntimeException carrying the cause's message.
				dspValue = result[0].getLValue().getValue().getDspValue();
			}catch(Exception e){
				CCSDebugPlugin.log(expression + " cannot be evaluated. " + e.getMessage());
				throw new RuntimeException(expression + " cannot be evaluated. " + e.getMessage());
			}
		}
		return dspValue;
	}
	
	/**
	 * Debug tracing in printInfo is off unless this flag is set to true.
	 */
	boolean print = false;
	void printInfo(String message){
		if(print){
			System.out.println(message);
		}
	}
	
	/**
	 * Stores the evaluation result in the shared one-element array, then wakes the thread waiting
	 * on the same lock.
	 */
	class ExpressionEvaluationEventListener implements IObjectEventListener<IExpressionEvaluationData> {
		// Result data holder
		IExpressionEvaluationData[] resultData;
		Object fLock;

		/**
		 * Create an Expression Evaluation Listener
		 */
		public ExpressionEvaluationEventListener(IExpressionEvaluationData[] result, Object lock) {
			resultData = result;
			fLock = lock;
		}

		public void onEvent(IExpressionEvaluationData data) {
			// The result is stored before notify, so the woken thread sees it once wait returns.
			resultData[0] = data;

			synchronized (fLock) {
				fLock.notify();
			}
		}
	}

	interface IExprEvaluation {
		void result(String expr, IExpressionEvaluationData data);
	}

}
