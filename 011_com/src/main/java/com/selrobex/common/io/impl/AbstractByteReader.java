/*
 * Decodes primitives and strings from a byte source supplied only through readByte. Fixed-width
 * values are big-endian. Variable-length values carry seven bits per byte, lowest group first,
 * with the high bit marking that another byte follows. Strings are a four-byte length followed by
 * that many UTF-8 bytes.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;
import com.google.common.primitives.Shorts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base implementation for a {@link ByteReader}.
 */
public abstract class AbstractByteReader implements ByteReader {

	@Override
	public int read(final byte[] theData) throws IOException {
		for (int i = 0; i < theData.length; i++) {
			theData[i] = readByte();
		}
		return theData.length;
	}

	@Override
	public int readInt() throws IOException {
		return ((readByte() & 0xFF) << 24) |
						 ((readByte() & 0xFF) << 16) |
						 ((readByte() & 0xFF) << 8) |
						 (readByte() & 0xFF);
	}

	@Override
	public int readVInt() throws IOException {
		byte b = readByte();
		int i = b & 0x7F;

		// Example: bytes 0xAC 0x02 first give 0x2C = 44, then add 2 << 7 = 256, so the result is
		// 300.
		for (int shift = 7; (b & 0x80) != 0; shift += 7) {
			b = readByte();
			i |= (b & 0x7F) << shift;
		}
		return i;
	}

	@Override
	public long readLong() throws IOException {
		// Operands are evaluated left to right, so the first int read becomes the high word; the
		// mask stops the low word's sign from filling the top 32 bits.
		return ((long) readInt() << 32) | readInt() & 0xFFFFFFFFL;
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
		final int length = readInt();
		final byte bytes[] = new byte[length];
		
		// The base read always fills the whole array, so a short count can only come from a
		// subclass that overrides read.
		int sizeRead = read(bytes);
		if (sizeRead != length){
			throw new IOException(String.format("Buffer underflow reading a string, attempted to read %d but read %d",length,sizeRead));
		}
		return new String(bytes, 0, length, StandardCharsets.UTF_8);
	}
	
	@Override
	public short readShort() throws IOException{		
		final byte[] bytes = new byte[2];
		if (read(bytes)!=bytes.length){
			throw new IOException("Buffer underflow reading a short");
		}
		return Shorts.fromByteArray(bytes);
	}
}
