/*
 * Encodes primitive values as bytes through the subclass's writeByte, in the layouts
 * AbstractByteReader decodes: big-endian fixed-width numbers, seven-bit variable-length integers
 * and length-prefixed UTF-8 strings.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteWriter;
import com.google.common.base.Charsets;
import com.google.common.primitives.Shorts;

import java.io.IOException;

public abstract class AbstractByteWriter implements ByteWriter {

	@Override
	public boolean isOverflowed() {
		return false;
	}

	@Override
	public void write(byte[] theData) throws IOException {
		write(theData, 0, theData.length);
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		int i = theOffset;
		// Stops at the end of the array as well as at offset plus length, so an over-long length
		// writes only the bytes that exist.
		while (i < (theOffset + theLength) && i < theData.length) {
			writeByte(theData[i]);
			i++;
		}
	}

	@Override
	public void writeDouble(double theValue) throws IOException {
		writeLong(Double.doubleToLongBits(theValue));
	}

	@Override
	public void writeFloat(float theValue) throws IOException {
		writeInt(Float.floatToIntBits(theValue));
	}

	@Override
	public void writeLong(long i) throws IOException {
		writeInt((int) (i >> 32));
		writeInt((int) i);
	}

	@Override
	public void writeVLong(long i) throws IOException {
		// The unsigned shift lets negative values finish as well, so -1 takes ten bytes.
		while ((i & ~0x7F) != 0) {
			writeByte((byte) ((i & 0x7f) | 0x80));
			i >>>= 7;
		}
		writeByte((byte) i);
	}

	@Override
	public void writeShort(short theShort) throws IOException {
		byte[] aBytes = Shorts.toByteArray(theShort);
		for (byte aByte : aBytes) {
			writeByte(aByte);
		}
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
		// Emits the low seven bits with the continuation flag until at most seven bits remain, so
		// 300 becomes 0xAC 0x02; the unsigned shift makes -1 end after five bytes.
		while ((i & ~0x7F) != 0) {
			writeByte((byte) ((i & 0x7f) | 0x80));
			i >>>= 7;
		}
		writeByte((byte) i);
	}

	@Override
	public void writeString(String theValue) throws IOException {
		byte[] aBytes = theValue.getBytes(Charsets.UTF_8);
		// The byte count is written, not the character count, so readString knows how many bytes
		// to decode.
		writeInt(aBytes.length);
		write(aBytes);
	}
}
