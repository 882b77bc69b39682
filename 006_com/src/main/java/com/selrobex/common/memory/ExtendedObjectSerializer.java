package com.selrobex.common.memory;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.common.io.impl.AbstractByteWriter;
import com.selrobex.common.memory.buffer.LongByteBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * An {@link ObjectSerializer} of objects of any size, which also reads and writes them with
 * {@link ByteReader}s and {@link ByteWriter}s. Its buffer reads and writes use the same layout.
 */
public interface ExtendedObjectSerializer<T> extends ObjectSerializer<T> {

	T read(ByteReader theReader) throws IOException;

	void write(T theObject, ByteWriter theWriter) throws IOException;

	/**
	 * Objects have no fixed size: -1.
	 */
	@Override
	default long size() {
		return -1L;
	}

	@Override
	default boolean supportsNull() {
		return false;
	}

	/**
	 * Reads an object at the reader index of the buffer, as {@link #read(ByteReader)} does.
	 */
	@Override
	default T read(LongByteBuffer theBuffer) {
		try {
			return read(new LongByteBufferReader(theBuffer));
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes an object at the writer index of the buffer, as {@link #write(Object, ByteWriter)} does.
	 */
	@Override
	default void write(T theObject, LongByteBuffer theBuffer) {
		try {
			write(theObject, new LongByteBufferWriter(theBuffer));
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

/**
 * Reads a {@link LongByteBuffer} from its reader index up to its writer index.
 */
final class LongByteBufferReader extends AbstractByteReader {

	private final LongByteBuffer mBuffer;

	LongByteBufferReader(LongByteBuffer theBuffer) {
		mBuffer = theBuffer;
	}

	@Override
	public byte readByte() {
		return mBuffer.readByte();
	}

	@Override
	public int read(byte[] theData, int theOffset, int theLength) {
		mBuffer.readBytes(theData, theOffset, theLength);
		return theLength;
	}

	@Override
	public int read(byte[] theData) {
		return read(theData, 0, theData.length);
	}

	@Override
	public long length() {
		return mBuffer.writerIndex();
	}

	@Override
	public long getPosition() {
		return mBuffer.readerIndex();
	}

	@Override
	public void setPosition(long thePosition) {
		mBuffer.readerIndex(thePosition);
	}
}

/**
 * Writes to a {@link LongByteBuffer} at its writer index.
 */
final class LongByteBufferWriter extends AbstractByteWriter {

	private final LongByteBuffer mBuffer;

	LongByteBufferWriter(LongByteBuffer theBuffer) {
		mBuffer = theBuffer;
	}

	@Override
	public void writeByte(byte theValue) {
		mBuffer.writeByte(theValue);
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) {
		mBuffer.writeBytes(theData, theOffset, theLength);
	}

	@Override
	public long length() {
		return mBuffer.capacity();
	}

	@Override
	public long getPosition() {
		return mBuffer.writerIndex();
	}

	@Override
	public void setPosition(long thePosition) {
		mBuffer.writerIndex(thePosition);
	}
}
