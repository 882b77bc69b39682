package com.selrobex.common.protobuf.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Protocol buffer varints on {@link DataInput}s and {@link DataOutput}s: seven bits per byte, lowest
 * group first, the high bit set on every byte but the last.
 */
public final class Protobuf {

	private Protobuf() {
		throw new AssertionError();
	}

	/**
	 * Writes an int as a varint; a negative int takes ten bytes, as protocol buffers write it.
	 */
	public static void writeRawVarint32(DataOutput theOutput, int theValue) throws IOException {
		long aValue = theValue;
		while ((aValue & ~0x7FL) != 0) {
			theOutput.writeByte((int) ((aValue & 0x7F) | 0x80));
			aValue >>>= 7;
		}
		theOutput.writeByte((int) aValue);
	}

	/**
	 * Reads a varint written by {@link #writeRawVarint32}; bits past the 32nd are dropped.
	 *
	 * @throws IOException if the varint is longer than ten bytes
	 */
	public static int readRawVarint32(DataInput theInput) throws IOException {
		int aResult = 0;
		for (int aShift = 0; aShift < 64; aShift += 7) {
			final byte aByte = theInput.readByte();
			if (aShift < 32) {
				aResult |= (aByte & 0x7F) << aShift;
			}
			if ((aByte & 0x80) == 0) {
				return aResult;
			}
		}
		throw new IOException("Malformed varint");
	}
}
