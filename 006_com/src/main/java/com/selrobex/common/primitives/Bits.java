package com.selrobex.common.primitives;

/**
 * Bit fields of longs. Bits are numbered from 0, the least significant; a field is the range of
 * bits from a start (included) to an end (excluded).
 */
public final class Bits {

	private Bits() {
		throw new AssertionError();
	}

	/**
	 * The mask with the bits of the field set
	 */
	public static long bitMask(final int theStart, final int theEnd) {
		final int aLength = theEnd - theStart;
		if (aLength <= 0) {
			return 0L;
		}
		return (aLength >= Long.SIZE ? -1L : (1L << aLength) - 1) << theStart;
	}

	/**
	 * The value of the field, shifted down to bit 0
	 */
	public static long extractBits(final long theValue, final int theStart, final int theEnd) {
		return (theValue & bitMask(theStart, theEnd)) >>> theStart;
	}

	/**
	 * The value with the field replaced by the low bits of the given bits (the higher bits of
	 * those are dropped)
	 */
	public static long setBits(final long theValue, final long theBits, final int theStart, final int theEnd) {
		final long aMask = bitMask(theStart, theEnd);
		return (theValue & ~aMask) | ((theBits << theStart) & aMask);
	}

	/**
	 * The value with all the bits of the field set
	 */
	public static long setBits(final long theValue, final int theStart, final int theEnd) {
		return theValue | bitMask(theStart, theEnd);
	}

	/**
	 * Whether the bit is set
	 */
	public static boolean isSet(final long theValue, final int theBit) {
		return ((theValue >>> theBit) & 1L) != 0;
	}
}
