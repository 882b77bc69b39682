/*
 * Static helpers used by the disk hash table code. They cover power-of-two arithmetic for sizing,
 * hex and decimal rendering of byte ranges for debugging, range comparisons between byte arrays or
 * ByteBuffers, and removing a span of bytes from a buffer.
 */
package com.selrobex.drasator.dht;

import com.selrobex.common.nio.ByteBuffers;

import java.nio.ByteBuffer;

public final class HashUtil {
	
	private HashUtil() {
		throw new AssertionError();
	}

	/**
	 * Return the base 2 log of an int. The returned value is "floored", indicating
	 * the index of the most significant '1' in theVal.
	 * 
	 * @param theVal
	 * @return
	 */
	public static int log2(final int theVal) {
		// The index of the highest set bit: 8 gives 3, 9 gives 3, and 1 gives 0. Zero and
		// negatives also give 0.
		return theVal <= 0 ? 0 : 31 - Integer.numberOfLeadingZeros(theVal);
	}
	
	/**
	 * The smallest power of two not below theVal (1 for values up to 1), so 8 gives 8 and 9 gives 16.
	 */
	public static int nextPowerOf2(final int theVal) {
		// For 9, highestOneBit(8) = 8 shifted left gives 16. For 8, highestOneBit(7) = 4 gives 8.
		// Inputs above 2^30 shift into the sign bit and give a negative result.
		return theVal <= 1 ? 1 : Integer.highestOneBit(theVal - 1) << 1;
	}

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String toHexString(byte[] bytes) {
	    return toHexString(bytes, 0, bytes.length);
	}
	
	public static String toHexString(final byte[] bytes, int offset, int length) {
	    // Each byte becomes two characters, high nibble first, so 0x3F gives "3F". A negative
	    // length gives an empty string.
	    char[] hexChars = new char[Math.max(length, 0) * 2];
	    for (int i = offset, n = offset + length; i < n; i++) {
	        int v = bytes[i] & 0xFF;
	        hexChars[(i - offset) * 2] = hexArray[v >>> 4];
	        hexChars[(i - offset) * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public static String toString(final byte[] bytes, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		if (length > 0) {
			sb.append(bytes[offset]);
			// Printing stops at the end of the array even if offset + length runs past it.
			for (int i = offset + 1; i < Math.min(bytes.length, offset + length); i++) {
				sb.append(", ");
				sb.append(bytes[i]);
			}
		}
		sb.append(']');
		return sb.toString();
	}
	
	public static boolean rangeEquals(byte[] bytes1, int offset1, final byte[] bytes2, int offset2, int length) {
		// Only bytes2 is bounds-checked here. Bytes are compared from the last one of the range
		// backwards.
		if (bytes2.length < offset2 + length) {
			return false;
		}
		for (int o1 = offset1 + length - 1, o2 = offset2 + length - 1; o1 >= offset1; o1--, o2--) {
			if (bytes1[o1] != bytes2[o2]) {
				return false;
			}
		}
		return true;
	}
	
   public static boolean rangeEquals(ByteBuffer bytes1, int offset1, final byte[] bytes2, int offset2, int length) {
        if (bytes2.length < offset2 + length) {
            return false;
        }
        for (int o1 = offset1 + length - 1, o2 = offset2 + length - 1; o1 >= offset1; o1--, o2--) {
            if (bytes1.get(o1) != bytes2[o2]) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Deletes length bytes at offset by shifting every later byte up to capacity left onto offset.
	 * For offset 2 and length 3, bytes 5 onward move to 2 onward. It leaves the position of bytes
	 * at offset.
	 */
	public static void removeRange(ByteBuffer bytes, int offset, int length) {
		bytes.position(offset);
		ByteBuffer sliced = ByteBuffers.slice(bytes);
		sliced.position(length).limit(bytes.capacity() - offset);
		sliced.compact();
	}

	/**
	 * True when every byte in the range equals value. A zero length gives true.
	 */
	public static boolean rangeEquals(ByteBuffer bytes1, int offset, int length, byte value) {
		for (int o1 = offset + length - 1; o1 >= offset; o1--) {
			if (bytes1.get(o1) != value) {
				return false;
			}
		}
		return true;
	}
}
