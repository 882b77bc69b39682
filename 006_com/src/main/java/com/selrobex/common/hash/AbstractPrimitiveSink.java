/*
 * Reduces every value to putLong calls, so a subclass implements just that one method. Types are
 * not told apart: putByte((byte) 1), putShort((short) 1), putInt(1) and putBoolean(true) all reach
 * putLong(1).
 */
package com.selrobex.common.hash;

import com.google.common.hash.PrimitiveSink;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A {@link PrimitiveSink} that takes every value as longs: subclasses implement
 * {@link #putLong(long)}, the other primitives are widened to a long (floating point values by
 * their bits), and arrays and strings are put one element at a time.
 */
public abstract class AbstractPrimitiveSink implements PrimitiveSink {

	@Override
	public abstract PrimitiveSink putLong(long theLong);

	@Override
	public PrimitiveSink putByte(final byte theByte) {
		// Widening sign-extends: the byte -1 reaches putLong as -1L, not 255.
		return putLong(theByte);
	}

	@Override
	public PrimitiveSink putBytes(final byte[] theBytes) {
		return putBytes(theBytes, 0, theBytes.length);
	}

	@Override
	public PrimitiveSink putBytes(final byte[] theBytes, final int theOffset, final int theLength) {
		for (int i = theOffset; i < theOffset + theLength; i++) {
			putByte(theBytes[i]);
		}
		return this;
	}

	@Override
	public PrimitiveSink putBytes(final ByteBuffer theBytes) {
		while (theBytes.hasRemaining()) {
			// Consumes the buffer up to its limit, with one putLong per byte.
			putByte(theBytes.get());
		}
		return this;
	}

	@Override
	public PrimitiveSink putShort(final short theShort) {
		return putLong(theShort);
	}

	@Override
	public PrimitiveSink putInt(final int theInt) {
		return putLong(theInt);
	}

	@Override
	public PrimitiveSink putFloat(final float theFloat) {
		// Widens the raw int bits: 1.0f is 0x3F800000, so putLong receives 1065353216; a negative
		// float's bits are sign-extended.
		return putLong(Float.floatToRawIntBits(theFloat));
	}

	@Override
	public PrimitiveSink putDouble(final double theDouble) {
		return putLong(Double.doubleToRawLongBits(theDouble));
	}

	@Override
	public PrimitiveSink putBoolean(final boolean theBoolean) {
		return putLong(theBoolean ? 1 : 0);
	}

	@Override
	public PrimitiveSink putChar(final char theChar) {
		return putLong(theChar);
	}

	@Override
	public PrimitiveSink putUnencodedChars(final CharSequence theChars) {
		for (int i = 0; i < theChars.length(); i++) {
			putChar(theChars.charAt(i));
		}
		return this;
	}

	@Override
	public PrimitiveSink putString(final CharSequence theChars, final Charset theCharset) {
		// Each encoded byte is one putLong call; e.g. "é" in UTF-8 is the bytes 0xC3 0xA9, which
		// reach putLong as -61 and -87.
		return putBytes(theChars.toString().getBytes(theCharset));
	}
}
