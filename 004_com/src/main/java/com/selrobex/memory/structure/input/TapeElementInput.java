/*
 * Describes a readable view of one stored element: its length, sequential and offset-based reads
 * of primitives and arrays, an address, rewinding and cloning through a factory. Default methods
 * map the wider ByteReader calls onto these members, so an implementation only supplies the
 * element-specific reads.
 */
package com.selrobex.memory.structure.input;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

public interface TapeElementInput extends ByteReader {

	long getElementLength();

	int readInt();

	byte readByte();

	long readLong();

	int readInt(long offset);

	byte readByte(long offset);

	long readLong(long offset);

	long readBuffer(long[] theBuffer, long offset, long length);

	long readBuffer(char[] theBuffer, long offset, long length);

	int readBuffer(byte[] theHeader, int length);

	int readBuffer(byte[] theHeader, int offset, int length);

	long address();

	void reset();

	/**
	 * Does nothing by default; implementations that must end a read session override it.
	 */
	default void finish() {

	}

	boolean useBigEndian();

	default long length() {
		return getElementLength();
	}

	/**
	 * Reads into the whole array starting at index 0, through the three-argument readBuffer.
	 */
	default int read(byte[] theData) {
		return readBuffer(theData, 0, theData.length);
	}

	/**
	 * These are fixed-width reads: no variable-length decoding happens, the calls go straight to
	 * readInt and readLong.
	 */
	default int readVInt() {
		return readInt();
	}

	default long readVLong() {
		return readLong();
	}

	/**
	 * Decodes through ByteOrderUtil with this input as the byte source, starting at offset 0, and
	 * uses the byte order the input reports from useBigEndian.
	 */
	default double readDouble() {
		return ByteOrderUtil.readDouble(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, this, 0L, useBigEndian());
	}

	default float readFloat() {
		return ByteOrderUtil.readFloat(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, this, 0L, useBigEndian());
	}

	default short readShort() {
		return ByteOrderUtil.readShort(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, this, 0L, useBigEndian());
	}

	default String readString() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Fills the array from index 0.
	 */
	default long readBuffer(long[] theBuffer, long length) {
		return readBuffer(theBuffer, 0L, length);
	}

	<T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory);
}
