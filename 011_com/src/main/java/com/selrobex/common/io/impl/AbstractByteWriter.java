/*
 * Encodes primitives and strings into a byte sink supplied only through writeByte, in the layout
 * AbstractByteReader decodes. Fixed widths are big-endian, variable-length values use seven-bit
 * groups lowest first, and strings are UTF-8 with a length prefix. Every write method ends up
 * calling writeByte, directly or through writeInt and writeLong.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteWriter;
import com.google.common.base.Charsets;
import com.google.common.primitives.Shorts;

import java.io.IOException;

/**
 * Abstract implementation for {@link ByteWriter}s.
 */
public abstract class AbstractByteWriter implements ByteWriter {

	/** Use this bit position to divide/multiply longs as longs */
	private static final int LONG_BIT_POSITION = 3;

	private static final int BITS_COUNT_BIT_POSITION = 3;

	/** Number of bytes in a long */
	public static final int    LONG_SIZE_IN_BYTES   = 8;

	/** Mask to use */
	private static final int   LONG_MASK            = 7;

	private static int divideLongPowerOfTwoAsInt(long theBase, int thePowerPosition) {
		return (int) (theBase >> thePowerPosition);
	}

	private static int maskLongPowerOfTwoAsInt(long theBase, int thePowerPosition) {
		return (int) (theBase & thePowerPosition);
	}

	private static int multiplyIntPowerOfTwoAsInt(int theBase, int thePowerPosition) {
		return theBase << thePowerPosition;
	}

	private static byte divideLongPowerOfTwoAsByte(long theBase, int thePowerPosition) {
		return (byte) (theBase >> thePowerPosition);
	}

	@Override
	public boolean isOverflowed() {
		// The base writer never reports an overflow.
		return false;
	}

	@Override
	public void write(final byte[] theData) throws IOException {
		write(theData, 0, theData.length);
	}

	@Override
	public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
		// The loop also stops at the array end, so a length that runs past it is cut short without
		// error: an array of 5 with offset 3 and length 10 writes indices 3 and 4.
		for (int i = theOffset; i < theOffset + theLength && i < theData.length; i++) {
			writeByte(theData[i]);
		}
	}

	@Override
	public void writeBuffer(final long[] theData, final int theOffset, final int theLength) throws IOException {
		// Offset and length are counted in bytes and converted to long indices, and any bytes
		// short of a whole long are dropped. For example, offset 16 and length 20 write longs 2
		// and 3.
		final int start = theOffset / LONG_SIZE_IN_BYTES;
		final int longCount = theLength / LONG_SIZE_IN_BYTES;

		// Fast copy of longs.
		for (int i = start; i < start + longCount; i++) {
			writeLong(theData[i]);
		}
	}

	@Override
	public void writeDouble(final double theValue) throws IOException {
		writeLong(Double.doubleToLongBits(theValue));
	}

	@Override
	public void writeFloat(final float theValue) throws IOException {
		writeInt(Float.floatToIntBits(theValue));
	}

	@Override
	public void writeLong(long i) throws IOException {
		writeInt((int) (i >> 32));
		writeInt((int) i);
	}

	@Override
	public void writeVLong(long i) throws IOException {
		while ((i & ~0x7FL) != 0L) {
			writeByte((byte) ((i & 0x7FL) | 0x80L));
			// The unsigned shift lets negative values finish too; -1 takes ten bytes.
			i >>>= 7;
		}
		writeByte((byte) i);
	}

	@Override
	public void writeShort(final short theShort) throws IOException {
		for (final byte aByte : Shorts.toByteArray(theShort)) {
			writeByte(aByte);
		}
	}

	@Override
	public void writeChar(final char theChar) throws IOException {
		writeByte((byte) (theChar >> 8));
		writeByte((byte) theChar);
	}

	@Override
	public void writeInt(int i) throws IOException {
		writeByte((byte) (i >> 24));
		writeByte((byte) (i >> 16));
		writeByte((byte) (i >> 8));
		writeByte((byte) i);
	}

	@Override
	public void writeVInt(int i) throws IOException {
		// Example: 300 writes 0xAC (its low seven bits, 44, plus the continuation bit), then 2. A
		// negative int takes five bytes.
		while ((i & ~0x7F) != 0) {
			writeByte((byte) ((i & 0x7F) | 0x80));
			i >>>= 7;
		}
		writeByte((byte) i);
	}

	@Override
	public void writeString(final String theValue) throws IOException {
		final byte[] aBytes = theValue.getBytes(Charsets.UTF_8);
		// The prefix counts UTF-8 bytes, not chars, which is what readString expects.
		writeInt(aBytes.length);
		write(aBytes);
	}	
}
