/*
 * Adapts a ByteReader to the element-input interface by passing every read through and turning
 * checked IOExceptions into unchecked ones via Utilities.rethrow. The instance is meant for reuse:
 * init binds a reader and a byte order and rewinds to position 0, while dispose drops the reader.
 * The element length is the reader's whole length, the address is 0, and cloning is not supported.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

final class ByteReaderInput implements TapeElementInput, Disposable {
	/**
	 * Null before init and after dispose; any read in that state fails with a
	 * NullPointerException.
	 */
	private ByteReader mByteReader;

	/**
	 * Only reported through useBigEndian for the default double, float and short reads; the int
	 * and long reads below use the reader's own decoding.
	 */
	private boolean mUseBigEndian;

	/**
	 * Registers the instance with Disposables; dispose marks it released again.
	 */
	ByteReaderInput() {
		Disposables.markCreated(this);
	}

	/**
	 * Returns the reader's total length, not the bytes left after the current position.
	 */
	@Override
	public long getElementLength() {
		try {
			return mByteReader.length();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public int read(byte[] theData, int offset, int length) throws IOException {
		return mByteReader.read(theData, offset, length);
	}

	@Override
	public int readNative(long address, int length) throws IOException {
		return mByteReader.readNative(address, length);
	}

	@Override
	public int readInt() {
		try {
			return mByteReader.readInt();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public byte readByte() {
		try {
			return mByteReader.readByte();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public long readLong() {
		try {
			return mByteReader.readLong();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * The offset is added to the current position rather than to the start, and the position ends
	 * just past the value: at position 8, readInt(4) reads from 12 and leaves the position at 16.
	 */
	@Override
	public int readInt(long offset) {
		try {
			mByteReader.setPosition(mByteReader.getPosition() + offset);
			return mByteReader.readInt();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public byte readByte(long offset) {
		try {
			mByteReader.setPosition(mByteReader.getPosition() + offset);
			return mByteReader.readByte();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public long readLong(long offset) {
		try {
			mByteReader.setPosition(mByteReader.getPosition() + offset);
			return mByteReader.readLong();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public long readBuffer(long[] theBuffer, long offset, long length) {
		try {
			return mByteReader.readBuffer(theBuffer, offset, length);
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public long readBuffer(char[] theBuffer, long offset, long length) {
		try {
			return mByteReader.readBuffer(theBuffer, offset, length);
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * Starts filling at array index 0.
	 */
	@Override
	public int readBuffer(byte[] theHeader, int length) {
		return readBuffer(theHeader, 0, length);
	}

	@Override
	public int readBuffer(byte[] theHeader, int offset, int length) {
		try {
			return mByteReader.read(theHeader, offset, length);
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * A plain reader has no backing address, so 0 is returned.
	 */
	@Override
	public long address() {
		return 0;
	}

	@Override
	public long getPosition() throws IOException {
		return mByteReader.getPosition();
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		mByteReader.setPosition(thePosition);
	}

	/**
	 * Rewinds the reader to its first byte.
	 */
	@Override
	public void reset() {
		try {
			mByteReader.setPosition(0L);
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public boolean useBigEndian() {
		return mUseBigEndian;
	}

	/**
	 * This adapter cannot be copied by a factory.
	 */
	@Override
	public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
		throw new UnsupportedOperationException("unsupported");
	}


	/**
	 * Rewinds after binding so each reuse starts at position 0 whatever the reader's prior
	 * position was.
	 */
	void init(ByteReader theByteReader, boolean theUseBigEndian) {
		mByteReader = theByteReader;
		mUseBigEndian = theUseBigEndian;
		reset();
	}

	/**
	 * Only drops the reference; the reader itself is not closed here.
	 */
	@Override
	public void dispose() {
		Disposables.markReleased(this);
		mByteReader = null;
	}


}
