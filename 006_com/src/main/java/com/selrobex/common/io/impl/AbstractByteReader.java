/*
 * Decodes primitive values from a stream of single bytes, building every method on the subclass's
 * readByte. Fixed-width numbers are big-endian. Variable-length integers use seven-bit groups.
 * Strings are a four-byte length followed by that many UTF-8 bytes.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;
import com.google.common.primitives.Shorts;

import java.io.IOException;

public abstract class AbstractByteReader implements ByteReader {

	@Override
	public int read(byte[] theData) throws IOException {
		for (int i = 0; i < theData.length; i++) {
			theData[i] = readByte();
		}
		return theData.length;
	}

	@Override
	public int readInt() throws IOException {
		// Most significant byte first; masking with 0xff stops a negative byte from sign-extending
		// over the higher bits.
		return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16)
		       | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
	}

	@Override
	public int readVInt() throws IOException {
		byte b = readByte();
		int i = b & 0x7F;
		// Lowest group first, and a set top bit means another byte follows: bytes 0x96 0x01 give
		// 0x16 | (1 << 7) = 150.
		for (int shift = 7; (b & 0x80) != 0; shift += 7) {
			b = readByte();
			i |= (b & 0x7F) << shift;
		}
		return i;
	}

	@Override
	public long readLong() throws IOException {
		// High int first; the low int is masked so a negative value such as -1 adds 0xFFFFFFFF
		// instead of setting all 64 bits.
		return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
	}

	@Override
	public long readVLong() throws IOException {
		byte b = readByte();
		long i = b & 0x7F;
		for (int shift = 7; (b & 0x80) != 0; shift += 7) {
			b = readByte();
			i |= (b & 0x7FL) << shift;
		}
		return i;
	}

	@Override
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	@Override
	public String readString() throws IOException {
		int length = readInt();
		byte[] bytes = new byte[length];

		// The default read always returns the array length, so this check only matters for
		// subclasses that override read.
		if (read(bytes) != length) {
			throw new IOException("Buffer underflow reading a string");
		}
		return new String(bytes, 0, length, "UTF-8");
	}

	@Override
	public short readShort() throws IOException {
		byte[] bytes = new byte[2];
		if (read(bytes) != bytes.length) {
			throw new IOException("Buffer underflow reading a short");
		}
		return Shorts.fromByteArray(bytes);
	}
}
