/*
 * Implements the index bookkeeping and range checks shared by LongByteBuffer implementations, and
 * leaves storage to subclasses. A reader index and a writer index split the buffer into consumed
 * bytes, readable bytes and writable space, and the index setters keep 0 <= readerIndex <=
 * writerIndex <= capacity(). Relative read and write methods check the readable or writable count,
 * call the abstract _get or _set method at the current index, and then advance it by the value's
 * width, so a failed check leaves both indexes unchanged. Absolute get and set methods check their
 * range with assertValidIndex and do not move the indexes. After dispose, checked accesses throw
 * IllegalStateException through ensureAccessible.
 */
package com.selrobex.common.memory.buffer;

public abstract class AbstractLongByteBuffer implements LongByteBuffer {

	/**
	 * Next position used by the relative read methods; it is protected, so subclasses can reach it
	 * without going through the accessor.
	 */
	protected long mReaderIndex = 0;
	/**
	 * Next position used by the relative write methods; the readable bytes lie between the reader
	 * index and this one.
	 */
	protected long mWriterIndex = 0;

	/**
	 * Fixed at construction and returned by capacity() unless a subclass overrides it; it bounds
	 * the writer index and every absolute range check.
	 */
	private final long mLength;
	
	private boolean mDisposed = false;

	protected AbstractLongByteBuffer(long theLength) {
		mLength = theLength;
	}

	@Override
	public final void dispose() {
		// Repeated calls return here, so _dispose is reached at most once.
		if (mDisposed) {
			return;
		}
		
		// The flag is set before _dispose runs, so even if _dispose throws, the buffer already
		// counts as disposed and _dispose is not called again.
		mDisposed = true;
		
		_dispose();
	}
	
	protected abstract void _dispose();
	
	@Override
	public final long readableBytes() {
		// This is not checked against disposal; for example, reader 3 and writer 10 give 7
		// readable bytes.
		return mWriterIndex - mReaderIndex;
	}

	@Override
	public final long writableBytes() {
		// Uses the overridable capacity(), so a subclass that reports a different capacity changes
		// how much can be written.
		return capacity() - mWriterIndex;
	}

	@Override
	public long capacity() {
		return mLength;
	}

	@Override
	public final long readerIndex() {
		return mReaderIndex;
	}

	@Override
	public final LongByteBuffer readerIndex(long theIndex) {
		// A reader index past the writer index would make readableBytes negative, so it is
		// rejected.
		if (theIndex < 0 || theIndex > mWriterIndex) {
			throw new IndexOutOfBoundsException(String.format("readerIndex: %d (expected: 0 <= readerIndex <= writerIndex(%d))", theIndex, mWriterIndex));
		}
		mReaderIndex = theIndex;
		return this;
	}

	@Override
	public final long writerIndex() {
		return mWriterIndex;
	}

	@Override
	public final LongByteBuffer writerIndex(long theIndex) {
		// The writer may not drop below the reader, so to move both indexes down, set the reader
		// first; to move both up, set the writer first.
		if (theIndex < mReaderIndex || theIndex > capacity()) {
			throw new IndexOutOfBoundsException(String.format("writerIndex: %d (expected: readerIndex(%d) <= writerIndex <= capacity(%d))", theIndex, mReaderIndex, capacity()));
		}
		mWriterIndex = theIndex;
		return this;
	}

	@Override
	public final LongByteBuffer copy() {
		// Copies only the readable region, and this buffer's indexes are left untouched.
		return copy(mReaderIndex, readableBytes());
	}

	@Override
	public final LongByteBuffer clear() {
		// Only the indexes are reset; the stored bytes remain until later writes overwrite them.
		mWriterIndex = mReaderIndex = 0;
		return this;
	}

	@Override
	public final char readChar() {
		// Reinterprets the 16 bits from readShort as unsigned, e.g. short -1 becomes char 0xFFFF.
		return (char) readShort();
	}

	@Override
	public final float readFloat() {
		assertCanRead(4);
		float aValue = _getFloat(mReaderIndex);
		mReaderIndex += 4;
		return aValue;
	}

	@Override
	public final double readDouble() {
		assertCanRead(8);
		double aValue = _getDouble(mReaderIndex);
		mReaderIndex += 8;
		return aValue;
	}

	@Override
	public final float getFloat(long theIndex) {
		assertValidIndex(theIndex, 4);
		return _getFloat(theIndex);
	}

	@Override
	public final double getDouble(long theIndex) {
		assertValidIndex(theIndex, 8);
		return _getDouble(theIndex);
	}

	protected abstract double _getDouble(long theIndex);
	
	protected abstract float _getFloat(long theIndex);

	@Override
	public final char getChar(long theIndex) {
		return (char) getShort(theIndex);
	}

	@Override
	public final long readLong() {
		assertCanRead(8);
		long aValue = _getLong(mReaderIndex);
		mReaderIndex += 8;
		return aValue;
	}
	
	protected abstract long _getLong(long theIndex);

	@Override
	public final int readInt() {
		assertCanRead(4);
		int aValue = _getInt(mReaderIndex);
		mReaderIndex += 4;
		return aValue;
	}
	
	protected abstract int _getInt(long theIndex);

	@Override
	public final short readShort() {
		assertCanRead(2);
		short aValue = _getShort(mReaderIndex);
		mReaderIndex += 2;
		return aValue;
	}
	
	protected abstract short _getShort(long theIndex);

	@Override
	public final byte readByte() {
		assertCanRead(1);
		byte aValue = _getByte(mReaderIndex);
		mReaderIndex += 1;
		return aValue;
	}

	@Override
	public final byte getByte(long theIndex) {
		assertValidIndex(theIndex, 1);
		return _getByte(theIndex);
	}
	
	protected abstract byte _getByte(long theIndex);

	@Override
	public final int getInt(long theIndex) {
		assertValidIndex(theIndex, 4);
		return _getInt(theIndex);
	}

	@Override
	public final long getLong(long theIndex) {
		assertValidIndex(theIndex, 8);
		return _getLong(theIndex);
	}

	@Override
	public final short getShort(long theIndex) {
		assertValidIndex(theIndex, 2);
		return _getShort(theIndex);
	}

	@Override
	public final void getBytes(long theIndex, byte[] theBytes) {
		// Fills the whole array, so theBytes.length bytes must be available from theIndex.
		getBytes(theIndex, theBytes, 0, theBytes.length);
	}

	@Override
	public final void readBytes(byte[] theBytes, int theOffset, int theLength) {
		// The readable count is checked first; the reader index moves only if the copy returns normally.
		assertCanRead(theLength);
		getBytes(mReaderIndex, theBytes, theOffset, theLength);
		mReaderIndex += theLength;
	}

	@Override
	public final void readBytes(byte[] theBytes) {
		readBytes(theBytes, 0, theBytes.length);
	}

	@Override
	public final void readBytes(LongByteBuffer theBytes, int theLength) {
		// The length is checked only against this buffer's readable bytes; checking room in the
		// target is left to getBytes.
		assertCanRead(theLength);
		getBytes(mReaderIndex, theBytes, theLength);
		mReaderIndex += theLength;
	}

	@Override
	public final LongByteBuffer setLong(long theIndex, long theValue) {
		assertValidIndex(theIndex, 8);
		_setLong(theIndex, theValue);
		return this;
	}

	@Override
	public final LongByteBuffer setInt(long theIndex, int theValue) {
		assertValidIndex(theIndex, 4);
		_setInt(theIndex, theValue);
		return this;
	}

	@Override
	public final LongByteBuffer setShort(long theIndex, short theValue) {
		assertValidIndex(theIndex, 2);
		_setShort(theIndex, theValue);
		return this;
	}

	@Override
	public final LongByteBuffer setByte(long theIndex, byte theValue) {
		assertValidIndex(theIndex, 1);
		_setByte(theIndex, theValue);
		return this;
	}

	protected abstract void _setLong(long theIndex, long theValue);
	protected abstract void _setInt(long theIndex, int theValue);
	protected abstract void _setShort(long theIndex, short theValue);
	protected abstract void _setByte(long theIndex, byte theValue);
	
	
	@Override
	public final LongByteBuffer writeLong(long theValue) {
		assertCanWrite(8);
		_setLong(mWriterIndex, theValue);
		mWriterIndex += 8;
		return this;
	}

	@Override
	public final LongByteBuffer writeInt(int theValue) {
		assertCanWrite(4);
		_setInt(mWriterIndex, theValue);
		mWriterIndex += 4;
		return this;
	}

	@Override
	public final LongByteBuffer writeShort(short theValue) {
		assertCanWrite(2);
		_setShort(mWriterIndex, theValue);
		mWriterIndex += 2;
		return this;
	}

	@Override
	public final LongByteBuffer writeByte(byte theValue) {
		assertCanWrite(1);
		_setByte(mWriterIndex, theValue);
		mWriterIndex++;
		return this;
	}

	@Override
	public final LongByteBuffer writeBytes(LongByteBuffer theBytes) {
		// The source's readable count is taken before the copy, because setBytes may consume the
		// source through its reader index.
		long aLength = theBytes.readableBytes();
		// No assertCanWrite call is made here; bounds are left to the subclass's setBytes, and the
		// writer index only moves after that call returns.
		setBytes(mWriterIndex, theBytes, aLength);
		mWriterIndex += aLength;
		return this;
	}

	@Override
	public final LongByteBuffer writeBytes(LongByteBuffer theBytes, long theLength) {
		setBytes(mWriterIndex, theBytes, theLength);
		mWriterIndex += theLength;
		return this;
	}

	@Override
	public final LongByteBuffer setDouble(long theIndex, double theValue) {
		assertValidIndex(theIndex, 8);
		_setDouble(theIndex, theValue);
		return this;
	}

	@Override
	public final LongByteBuffer setFloat(long theIndex, float theValue) {
		assertValidIndex(theIndex, 4);
		_setFloat(theIndex, theValue);
		return this;
	}

	@Override
	public final LongByteBuffer setChar(long theIndex, char theValue) {
		// Stores the char's 16 bits unchanged through setShort.
		return setShort(theIndex, (short) theValue);
	}

	@Override
	public final LongByteBuffer writeDouble(double theValue) {
		assertCanWrite(8);
		_setDouble(mWriterIndex, theValue);
		mWriterIndex += 8;
		return this;
	}

	protected abstract void _setDouble(long theIndex, double theValue);
	protected abstract void _setFloat(long theIndex, float theValue);
	
	@Override
	public final LongByteBuffer writeFloat(float theValue) {
		assertCanWrite(4);
		_setFloat(mWriterIndex, theValue);
		mWriterIndex += 4;
		return this;
	}

	@Override
	public final LongByteBuffer writeChar(char theChar) {
		return writeShort((short) theChar);
	}

	@Override
	public final LongByteBuffer writeBytes(byte[] theBytes) {
		return writeBytes(theBytes, 0, theBytes.length);
	}

	@Override
	public final LongByteBuffer writeBytes(byte[] theBytes, int theOffset, int theLength) {
		setBytes(mWriterIndex, theBytes, theOffset, theLength);
		mWriterIndex += theLength;
		return this;
	}

	@Override
	public final LongByteBuffer setBytes(long theIndex, byte[] theBytes) {
		return setBytes(theIndex, theBytes, 0, theBytes.length);
	}

	@Override
	public final LongByteBuffer setBytes(long theIndex, LongByteBuffer theBytes) {
		return setBytes(theIndex, theBytes, theBytes.readableBytes());
	}

	@Override
	public LongByteBuffer setZero(long theIndex, long theLength) {
		// A zero length returns before any check, so it succeeds even at an out-of-range index or
		// on a disposed buffer.
		if (theLength == 0) {
			return this;
		}

		// Checks the whole range first, so a bad range fails before any byte is zeroed.
		assertValidIndex(theIndex, theLength);

		// Splits the length into whole longs and a remainder of 0-7 bytes; e.g. 13 gives one long
		// at theIndex, then an int at +8 and one byte at +12.
		long nLong = theLength >>> 3;
		long nBytes = theLength & 7;

		long aIndex = theIndex;
		for (long i = nLong; i > 0; i--) {
			setLong(aIndex, 0);
			aIndex += 8;
		}

		// A remainder of exactly 4 is a single int; the index is not advanced because nothing
		// follows.
		if (nBytes == 4) {
			setInt(aIndex, 0);
		} else if (nBytes < 4) {
			for (long i = nBytes; i > 0; i--) {
				setByte(aIndex, (byte) 0);
				aIndex++;
			}

		} else {
			// A remainder of 5 to 7 takes one int and then 1 to 3 single bytes.
			setInt(aIndex, 0);
			aIndex += 4;
			for (long i = nBytes - 4; i > 0; i--) {
				setByte(aIndex, (byte) 0);
				aIndex++;
			}
		}
		return this;
	}
	
	/**
	 * Called by the assert helpers, so disposal is caught before storage is touched.
	 */
	protected final void ensureAccessible() { 
		if (mDisposed) {
			throw new IllegalStateException("Cannot access a deallocated buffer");
		}
	}

	/**
	 * Ensure that we can read from our byte buffer the indicated number of bytes, throwing an exception if not
	 *
	 * @param theLength the number of byte to assert are available
	 */
	protected final void assertCanRead(long theLength) {
		if (theLength < 0) {
			throw new IllegalArgumentException("Cannot read negative bytes");
		}

		// A negative length is rejected before the disposal check, so a disposed buffer given a
		// negative length throws IllegalArgumentException.
		ensureAccessible();

		long aReadableBytes = readableBytes();
		if (aReadableBytes < theLength) {
			throw new IndexOutOfBoundsException(String.format("Insufficient data, %s required but only %s bytes available", theLength, aReadableBytes));
		}
	}
	

	
	/**
	 * Not final: a subclass can override it to make room instead of throwing.
	 */
	protected void assertCanWrite(long theLength) {
		if (theLength < 0) {
			throw new IllegalArgumentException("Cannot write negative bytes");
		}
		
		ensureAccessible();
		
		long aWritableBytes = writableBytes();
		if (aWritableBytes < theLength) {
			throw new IndexOutOfBoundsException(String.format("Insufficient data, %s required but only %s bytes available", theLength, aWritableBytes));
		}
	}

	protected void assertValidIndex(long theIndex, long theLength) {
		ensureAccessible();
		if (theLength < 0) {
			throw new IllegalArgumentException("length: " + theLength + " (expected: >= 0)");
		}
		// Written as capacity() - theLength so that a large index plus a length cannot overflow;
		// e.g. capacity 16, index 10, length 8 fails because 10 > 8.
		if (theIndex < 0 || theIndex > capacity() - theLength) {
			throw new IndexOutOfBoundsException(String.format("index: %d, length: %d (expected: range(0, %d))", theIndex, theLength, capacity()));
		}
	}

	/**
	 * Checks theLength bytes at theIndex in this buffer, then the same length at theSourceIndex
	 * against another region of size theSourceCapacity, such as a byte array.
	 */
	protected final void assertIndexes(long theIndex, long theLength, long theSourceIndex, long theSourceCapacity) {
		assertValidIndex(theIndex, theLength);
		if (theSourceIndex < 0 || theSourceIndex > theSourceCapacity - theLength) {
			throw new IndexOutOfBoundsException(String.format("index: %d, length: %d (expected: range(0, %d))", theSourceIndex, theLength, theSourceCapacity));
		}
	}

}
