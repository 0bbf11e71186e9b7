/*
 * Serves memory reads and writes for a client. Each read gets an id from a counter shared by all
 * servers. The request goes to getMemory or setMemory of the MemoryDMContext, whose monitor runs
 * on the immediate executor and reports to the client's callback. format and parse convert between
 * little-endian bytes and text in the requested value type and string style. After dispose, new
 * requests are refused with MEMORY_SERVER_DISPOSED, and requests still in flight finish without
 * any callback.
 */
package com.ti.ccstudio.debug.memoryserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.debug.core.model.MemoryByte;

import com.ti.ccstudio.debug.memoryserver.configoptions.ClientConfigOptions;
import com.ti.ccstudio.debug.memoryserver.configoptions.MemoryView;
import com.ti.ccstudio.debug.memoryserver.enums.EnumDspValueType;
import com.ti.ccstudio.debug.memoryserver.enums.EnumMemoryRequestErrorCodes;
import com.ti.ccstudio.debug.memoryserver.enums.EnumStringFormatStyle;
import com.ti.ccstudio.debug.memoryserver.interfaces.IMemoryRequestClient;
import com.ti.ccstudio.debug.memoryserver.interfaces.IMemoryServer;
import com.ti.ccstudio.debug.memoryserver.interfaces.ITiledMemoryRequestClient;
import com.ti.ccstudio.debug.service.contexts.MemoryDMContext;
import com.ti.debug.engine.IDspTask;

/**
 * The memory server of one engine task. It reads and writes one byte per address unit through the
 * MemoryDMContext of a request; multi-byte values are little-endian.
 */
public class MemoryServer implements IMemoryServer {
	/**
	 * Static, so read ids are unique across all memory servers in the process; the first id is 1.
	 */
	private static final AtomicLong nextRequestId = new AtomicLong(1);
	private final IDspTask task;
	/**
	 * Volatile because completion callbacks run on whatever thread finishes the request and must
	 * see a dispose done elsewhere.
	 */
	private volatile boolean disposed;

	MemoryServer(IDspTask task) {
		this.task = task;
	}

	public IDspTask getTask() {
		return task;
	}

	void dispose() {
		disposed = true;
	}

	/** Integer types in every format but REAL and SCIENTIFIC, float types in those two. */
	@Override
	public Collection<MemoryView> getSupportedViews() {
		// A float type gets the two views REAL and SCIENTIFIC; an integer type gets one view per
		// remaining style.
		ArrayList<MemoryView> views = new ArrayList<MemoryView>();
		for (EnumDspValueType type : EnumDspValueType.values()) {
			for (EnumStringFormatStyle style : EnumStringFormatStyle.values()) {
				if (type.isFloat() == isReal(style)) {
					views.add(new MemoryView(type, style));
				}
			}
		}
		return views;
	}

	@Override
	public ClientConfigOptions getClientConfigOptions() {
		return new ClientConfigOptions(EnumDspValueType.DSP_32BIT, EnumStringFormatStyle.C_STYLE_HEX, true);
	}

	@Override
	public EnumMemoryRequestErrorCodes requestTargetMemoryRead(MemoryDMContext ctx, final long address, int count,
			MemoryRequestParameters params, final IMemoryRequestClient client, Object reserved,
			long[] requestIdOut, String[] errorInfoOut) {
		if (disposed) {
			return disposedError(errorInfoOut);
		}
		// The id is stored in requestIdOut before the read starts, so the client can match it to
		// the later memoryRead or memoryRequestFailed.
		final long id = requestIdOut[0] = nextRequestId.getAndIncrement();
		read(ctx, address, count, params, (values, error) -> {
			if (error == null) {
				client.memoryRead(id, address, values);
			} else {
				client.memoryRequestFailed(id, address, error);
			}
		});
		return EnumMemoryRequestErrorCodes.OK;
	}

	@Override
	public EnumMemoryRequestErrorCodes requestTiledTargetMemoryRead(MemoryDMContext ctx, MemoryRequestParameters params,
			TileConversionParameters tile, final ITiledMemoryRequestClient client, Object reserved,
			long[] requestIdOut, String[] errorInfoOut) {
		if (disposed) {
			return disposedError(errorInfoOut);
		}
		final long id = requestIdOut[0] = nextRequestId.getAndIncrement();
		final int columns = tile.getColumns(), stride = tile.getRowStride(), rowCount = tile.getRows();
		// One read spans from the first row's start to the last row's end. With 3 rows, stride 8
		// and 4 columns, that is 2*8+4 = 20 values. Row r is values[r*stride, r*stride+columns),
		// so row 2 is values 16 to 19 and the gaps between rows are dropped.
		read(ctx, tile.getAddress(), (rowCount - 1) * stride + columns, params, (values, error) -> {
			if (error != null) {
				client.tileRequestFailed(id, error);
				return;
			}
			String[][] rows = new String[rowCount][];
			for (int r = 0; r < rowCount; r++) {
				rows[r] = Arrays.copyOfRange(values, r * stride, r * stride + columns);
			}
			client.tileRead(id, rows);
		});
		return EnumMemoryRequestErrorCodes.OK;
	}

	@Override
	public EnumMemoryRequestErrorCodes requestTargetMemoryWrite_String(MemoryDMContext ctx, final long address,
			String data, MemoryRequestParameters params, final IMemoryRequestClient client, Object reserved,
			long[] nextAddrOut, String[] errorInfoOut) {
		if (disposed) {
			return disposedError(errorInfoOut);
		}
		// parse gives null for text not in the style or out of range. Nothing is written then, and
		// errorInfoOut carries the reason.
		byte[] bytes = parse(data, params.getDSPValueType(), params.getDSPStringFormat());
		if (bytes == null) {
			errorInfoOut[0] = "'" + data + "' is not a " + params.getDSPValueType().getLabel() + " value in format "
					+ params.getDSPStringFormat().getLabel();
			return EnumMemoryRequestErrorCodes.MEMORY_ACCESS_REQUEST_CREATION_FAILED;
		}
		// The next address is the unit right after the value: a 4-byte value written at 0x100
		// gives 0x104.
		final long next = nextAddrOut[0] = address + bytes.length;
		ctx.setMemory(new Addr64(BigInteger.valueOf(address)), (short) params.getPage(), 0, 1, bytes.length, bytes,
				new RequestMonitor(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						if (disposed) {
							return;
						}
						if (isSuccess()) {
							client.memoryWritten(address, next);
						} else {
							// Writes get no request id, so a failed write is reported with id 0.
							client.memoryRequestFailed(0, address, getStatus().getMessage());
						}
					}
				});
		return EnumMemoryRequestErrorCodes.OK;
	}

	private static EnumMemoryRequestErrorCodes disposedError(String[] errorInfoOut) {
		errorInfoOut[0] = "The memory server was released";
		return EnumMemoryRequestErrorCodes.MEMORY_SERVER_DISPOSED;
	}

	/** Reads count values and hands their texts (or the error) to done, unless disposed by then. */
	private void read(MemoryDMContext ctx, long address, final int count, MemoryRequestParameters params,
			final BiConsumer<String[], String> done) {
		final EnumDspValueType type = params.getDSPValueType();
		final EnumStringFormatStyle style = params.getDSPStringFormat();
		final int size = type.getSize();
		// count values of size bytes each are requested as count*size bytes; 10 values of a 4-byte
		// type read 40 bytes, and value i starts at byte i*size.
		ctx.getMemory(new Addr64(BigInteger.valueOf(address)), (short) params.getPage(), 0, 1, count * size,
				new DataRequestMonitor<MemoryByte[]>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						if (disposed) {
							return;
						}
						if (!isSuccess()) {
							done.accept(null, getStatus().getMessage());
							return;
						}
						MemoryByte[] memory = getData();
						byte[] bytes = new byte[memory.length];
						for (int i = 0; i < bytes.length; i++) {
							bytes[i] = memory[i].getValue();
						}
						String[] values = new String[count];
						for (int i = 0; i < count; i++) {
							values[i] = format(bytes, i * size, type, style);
						}
						done.accept(values, null);
					}
				});
	}

	private static boolean isReal(EnumStringFormatStyle style) {
		return style == EnumStringFormatStyle.REAL || style == EnumStringFormatStyle.SCIENTIFIC;
	}

	/**
	 * Left-pads with zeros up to length; a longer digit string is kept whole.
	 */
	private static String pad(String digits, int length) {
		return "0".repeat(Math.max(0, length - digits.length())) + digits;
	}

	/**
	 * Printable ASCII 0x20 to 0x7E shows as itself; anything else, including -1, shows as '.'.
	 */
	private static char printable(int c) {
		return c >= 0x20 && c < 0x7f ? (char) c : '.';
	}

	/** The text of the value at bytes[offset..offset+size) (little-endian) in the given style. */
	static String format(byte[] bytes, int offset, EnumDspValueType type, EnumStringFormatStyle style) {
		int size = type.getSize(), bits = 8 * size;
		// The bytes are reversed into big-endian order behind one extra zero byte, so BigInteger
		// never reads the top bit as a sign and unsigned is never negative. For a 2-byte type,
		// memory 34 12 becomes 00 12 34 = 0x1234.
		byte[] bigEndian = new byte[size + 1];
		for (int i = 0; i < size; i++) {
			bigEndian[size - i] = bytes[offset + i];
		}
		BigInteger unsigned = new BigInteger(bigEndian);
		// Two's complement: for 16 bits, 0xFFFE is 65534; bit 15 is set, so signed is 65534 -
		// 65536 = -2.
		BigInteger signed = unsigned.testBit(bits - 1) ? unsigned.subtract(BigInteger.ONE.shiftLeft(bits)) : unsigned;
		// Float types reinterpret the raw bits: 4 bytes as a float, any other size as a double.
		Number number = !type.isFloat() ? signed
				: size == 4 ? (Number) Float.intBitsToFloat(unsigned.intValue())
				: (Number) Double.longBitsToDouble(unsigned.longValue());
		switch (style) {
		case C_STYLE_HEX:
			return "0x" + pad(unsigned.toString(16).toUpperCase(), 2 * size);
		case TI_STYLE_HEX:
			String hex = pad(unsigned.toString(16).toUpperCase(), 2 * size);
			// A leading 0 is added when the first hex digit is a letter, so FFFE becomes 0FFFEh
			// while 1234 becomes 1234h.
			return (Character.isLetter(hex.charAt(0)) ? "0" : "") + hex + "h";
		case SIGNED_INTEGER:
			return signed.toString();
		case UNSIGNED_INTEGER:
			return unsigned.toString();
		case CHARACTER:
			// Values above 16 bits pass -1 and show as '.'.
			return "'" + printable(unsigned.bitLength() > 16 ? -1 : unsigned.intValue()) + "'";
		case PACKED_CHAR:
			StringBuilder chars = new StringBuilder();
			for (int i = 0; i < size; i++) {
				// Characters appear in memory order, lowest address first, not reversed like the
				// numeric styles.
				chars.append(printable(bytes[offset + i] & 0xff));
			}
			return chars.toString();
		case TI_STYLE_BINARY:
			return pad(unsigned.toString(2), bits) + "b";
		case REAL:
			return number.toString();
		case SCIENTIFIC:
			// %e does not take a BigInteger, so integer types go through BigDecimal; signed keeps
			// negative values negative. Locale.ROOT keeps '.' as the decimal point.
			return String.format(Locale.ROOT, "%e", type.isFloat() ? number : new BigDecimal(signed));
		default:
			return unsigned.toString();
		}
	}

	/**
	 * Each pattern must match the whole text and its prefix or suffix is optional, so 1F, 0x1F and
	 * 0X1f all read as 0x1F in C-style hex.
	 */
	private static final Pattern C_HEX = Pattern.compile("(?i)(?:0x)?([0-9a-f]+)");
	private static final Pattern TI_HEX = Pattern.compile("(?i)([0-9a-f]+)h?");
	private static final Pattern TI_BINARY = Pattern.compile("(?i)([01]+)b?");
	private static final Pattern SIGNED = Pattern.compile("([+-]?[0-9]+)");
	private static final Pattern UNSIGNED = Pattern.compile("\\+?([0-9]+)");
	/**
	 * CHAR and PACKED accept the text with or without quotes: group 1 holds the quoted form, the
	 * last group the bare one.
	 */
	private static final Pattern CHAR = Pattern.compile("'(.)'|(.)", Pattern.DOTALL);
	private static final Pattern PACKED = Pattern.compile("\"(.*)\"|(.*)", Pattern.DOTALL);

	/** The first group of pattern that matched text; NumberFormatException when text does not match. */
	private static String match(Pattern pattern, String text) {
		Matcher m = pattern.matcher(text);
		if (!m.matches()) {
			throw new NumberFormatException(text);
		}
		// If the first alternative did not match, its group is null, so the last group (the bare
		// alternative) is returned.
		return m.group(1) != null ? m.group(1) : m.group(m.groupCount());
	}

	/**
	 * The little-endian bytes of one value written as text in the given style, or null when the text
	 * is not in that style or the value does not fit the type.
	 */
	static byte[] parse(String text, EnumDspValueType type, EnumStringFormatStyle style) {
		int size = type.getSize(), bits = 8 * size;
		// Only the numeric styles use the trimmed text. CHARACTER and PACKED_CHAR read the raw
		// text, so spaces count as characters.
		String t = text.trim();
		BigInteger value;
		boolean signedRange = false;
		try {
			switch (style) {
			case C_STYLE_HEX:
				value = new BigInteger(match(C_HEX, t), 16);
				break;
			case TI_STYLE_HEX:
				value = new BigInteger(match(TI_HEX, t), 16);
				break;
			case TI_STYLE_BINARY:
				value = new BigInteger(match(TI_BINARY, t), 2);
				break;
			case SIGNED_INTEGER:
				value = new BigInteger(match(SIGNED, t));
				signedRange = true;
				break;
			case UNSIGNED_INTEGER:
				value = new BigInteger(match(UNSIGNED, t));
				break;
			case CHARACTER:
				// Exactly one character is accepted, and its code must then fit the type's
				// unsigned range below. 'AB' matches neither alternative and gives null.
				value = BigInteger.valueOf(match(CHAR, text).charAt(0));
				break;
			case PACKED_CHAR:
				String chars = match(PACKED, text);
				// Shorter text leaves the rest zero: "ab" into 4 bytes gives 61 62 00 00.
				if (chars.length() > size) {
					return null;
				}
				byte[] packed = new byte[size];
				for (int i = 0; i < chars.length(); i++) {
					// A character above 0xFF does not fit one byte.
					if (chars.charAt(i) > 0xff) {
						return null;
					}
					packed[i] = (byte) chars.charAt(i);
				}
				return packed;
			case REAL:
			case SCIENTIFIC:
				if (type.isFloat()) {
					double d = Double.parseDouble(t);
					// The bits are masked to an unsigned value so they pass the unsigned range
					// check. -1.0f has bits 0xBF800000, negative as an int but 3212836864 after
					// the mask.
					value = BigInteger.valueOf(size == 4 ? Float.floatToIntBits((float) d) & 0xffffffffL
							: Double.doubleToLongBits(d)).and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
				} else {
					// For integer types the real text must be a whole number: 12.0 gives 12, while
					// 12.5 throws ArithmeticException and gives null.
					value = new BigDecimal(t).toBigIntegerExact();
					signedRange = true;
				}
				break;
			default:
				return null;
			}
		} catch (NumberFormatException | ArithmeticException e) {
			return null;
		}
		// Signed styles accept -2^(bits-1) to 2^(bits-1)-1, the others 0 to 2^bits-1. For one byte
		// that is -128 to 127 versus 0 to 255, so 255 is refused as SIGNED_INTEGER.
		BigInteger min = signedRange ? BigInteger.ONE.shiftLeft(bits - 1).negate() : BigInteger.ZERO;
		BigInteger max = BigInteger.ONE.shiftLeft(signedRange ? bits - 1 : bits).subtract(BigInteger.ONE);
		if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
			return null;
		}
		byte[] result = new byte[size];
		for (int i = 0; i < size; i++) {
			// Lowest byte first. byteValue keeps the low 8 bits, and shifting a negative value
			// keeps its two's complement, so -2 in 16 bits gives FE FF.
			result[i] = value.shiftRight(8 * i).byteValue();
		}
		return result;
	}
}
