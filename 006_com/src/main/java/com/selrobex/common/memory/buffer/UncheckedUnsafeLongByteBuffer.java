/*
 * Reads and writes primitives and byte runs directly at native memory addresses taken from a
 * MemoryPool, with no bounds or capacity checks anywhere. The reader and writer positions are
 * stored as absolute addresses, so sequential reads and writes pass them straight to the protected
 * _get and _set helpers, while the indexed get and set methods first add an offset to the base
 * address. A new buffer, or one after setAddress, has the whole region readable and nothing
 * writable, so writing into fresh memory needs clear or writerIndex first. copy allocates new pool
 * memory, slice shares the same memory, and dispose returns the base address to the pool.
 */
package com.selrobex.common.memory.buffer;

import com.selrobex.common.memory.Memory;
import com.selrobex.common.memory.MemoryPool;

import io.netty.util.internal.PlatformDependent;

/**
 * A buffer wrapping a native memory address, and provides no bounds checking.
 *
 */
final class UncheckedUnsafeLongByteBuffer implements OffHeapLongByteBuffer {

	/**
	 * Local reference to the memory pool
	 */
	private final MemoryPool mMemoryPool;

	/**
	 * The address in memory to which this buffer points
	 */
	private long mAddress;

	/**
	 * The length in bytes for this buffer
	 */
	private long mLength;

	/**
	 * The current reader index within the allocated memory
	 */
	protected long mReaderAddress = 0;

	/**
	 * The current writer index within the allocated memory
	 */
	protected long mWriterAddress = 0;

	/**
	 * The writer starts at the end of the region, so for address 1000 and length 16 readableBytes
	 * is 16 and writableBytes is 0.
	 */
	public UncheckedUnsafeLongByteBuffer(MemoryPool thePool, long theAddress, long theLength) {
		mMemoryPool = thePool;
		mAddress = theAddress;
		mLength = theLength;
		mReaderAddress = mAddress;
		mWriterAddress = mAddress + theLength;
	}

	@Override
	public OffHeapLongByteBuffer setAddress(long theAddress) {
		return setAddress(theAddress, mLength);
	}

	/**
	 * Repoints the buffer at another region and resets both positions exactly as the constructor
	 * does; the old memory is not freed here.
	 */
	@Override
	public OffHeapLongByteBuffer setAddress(long theAddress, long theLength) {
		mAddress = theAddress;
		mLength = theLength;
		mReaderAddress = mAddress;
		mWriterAddress = mAddress + theLength;
		return this;
	}

	/**
	 * Turns an offset relative to the base into an absolute address with no range check, so any
	 * offset is accepted.
	 */
	private long address(long theOffset) {
		return (mAddress + theOffset);
	}

	@Override
	public long address() {
		return mAddress;
	}

	@Override
	public long readableBytes() {
		return mWriterAddress - mReaderAddress;
	}

	/**
	 * Room left between the writer and the end of the region; for base 1000, length 16 and writer
	 * 1010 this gives 16 - 10 = 6.
	 */
	@Override
	public long writableBytes() {
		return mLength - (mWriterAddress - mAddress);
	}

	@Override
	public long capacity() {
		return mLength;
	}

	/**
	 * The index getters turn the stored absolute address back into an offset, and the setters turn
	 * an offset into an address, accepting any value, including negatives or ones past capacity.
	 */
	@Override
	public long readerIndex() {
		return mReaderAddress - mAddress;
	}

	@Override
	public LongByteBuffer readerIndex(long theIndex) {
		mReaderAddress = mAddress + theIndex;
		return this;
	}

	@Override
	public long writerIndex() {
		return mWriterAddress - mAddress;
	}

	@Override
	public LongByteBuffer writerIndex(long theIndex) {
		mWriterAddress = mAddress + theIndex;
		return this;
	}

	/**
	 * Moves both positions back to the base, so readableBytes becomes 0 and writableBytes becomes
	 * the full length.
	 */
	@Override
	public LongByteBuffer clear() {
		mReaderAddress = mWriterAddress = mAddress;
		return this;
	}

	/**
	 * Each sequential read loads at the current reader address and then advances it by the value's
	 * width: 8 for long and double, 4 for int and float, 2 for short and char, 1 for byte.
	 */
	@Override
	public long readLong() {
		final long aLong = _getLong(mReaderAddress);
		mReaderAddress += 8;
		return aLong;
	}

	@Override
	public int readInt() {
		final int aValue = _getInt(mReaderAddress);
		mReaderAddress += 4;
		return aValue;
	}

	@Override
	public short readShort() {
		final short aValue = _getShort(mReaderAddress);
		mReaderAddress += 2;
		return aValue;
	}

	@Override
	public byte readByte() {
		return _getByte(mReaderAddress++);
	}

	/**
	 * A char is held as the 16 bits of a short, so the cast keeps the bit pattern unchanged.
	 */
	@Override
	public char readChar() {
		return (char) readShort();
	}

	@Override
	public double readDouble() {
		final double aValue = _getDouble(mReaderAddress);
		mReaderAddress += 8;
		return aValue;
	}

	@Override
	public float readFloat() {
		final float aValue = _getFloat(mReaderAddress);
		mReaderAddress += 4;
		return aValue;
	}

	@Override
	public void readBytes(byte[] theBytes) {
		readBytes(theBytes, 0, theBytes.length);
	}

	@Override
	public void readBytes(byte[] theBytes, int theOffset, int theLength) {
		_getBytes(mReaderAddress, theBytes, theOffset, theLength);
		mReaderAddress += theLength;
	}

	/**
	 * Copies into the target starting at the target's writer position, then advances this buffer's
	 * reader by the same count.
	 */
	@Override
	public void readBytes(LongByteBuffer theBytes, int theLength) {
		_getBytes(mReaderAddress, theBytes, theLength);
		mReaderAddress += theLength;
	}

	/**
	 * Indexed getters read at base plus offset and leave both the reader and writer positions
	 * untouched.
	 */
	@Override
	public byte getByte(long theIndex) {
		return Memory.getByte(address(theIndex));
	}

	@Override
	public int getInt(long theIndex) {
		return Memory.getInt(address(theIndex));
	}

	@Override
	public long getLong(long theIndex) {
		return Memory.getLong(address(theIndex));
	}

	@Override
	public short getShort(long theIndex) {
		return Memory.getShort(address(theIndex));
	}

	@Override
	public char getChar(long theIndex) {
		return (char) getShort(theIndex);
	}

	@Override
	public double getDouble(long theIndex) {
		return Memory.getDouble(address(theIndex));
	}

	@Override
	public float getFloat(long theIndex) {
		return Memory.getFloat(address(theIndex));
	}

	@Override
	public void getBytes(long theIndex, byte[] theBytes) {
		getBytes(theIndex, theBytes, 0, theBytes.length);
	}

	/**
	 * These helpers take absolute addresses, not offsets, and hand them to Memory with no byte
	 * swapping in this class.
	 */
	protected byte _getByte(long theAddress) {
		return Memory.getByte(theAddress);
	}

	protected int _getInt(long theAddress) {
		return Memory.getInt(theAddress);
	}

	protected long _getLong(long theAddress) {
		return Memory.getLong(theAddress);
	}

	protected short _getShort(long theAddress) {
		return Memory.getShort(theAddress);
	}

	protected double _getDouble(long theAddress) {
		return Memory.getDouble(theAddress);
	}

	protected float _getFloat(long theAddress) {
		return Memory.getFloat(theAddress);
	}

	@Override 
	public void getBytes(long theIndex, byte[] theBytes, int theOffset, int theLength) {
		_getBytes(address(theIndex), theBytes, theOffset, theLength);
	}

	/**
	 * Copies native memory into a Java array; a zero length skips the copy entirely, so the array
	 * is not touched in that case.
	 */
	@SuppressWarnings("NullableProblems")
	public void _getBytes(long theAddress, byte[] theBytes, int theOffset, int theLength) {
		if (theLength != 0) {
			PlatformDependent.copyMemory(theAddress, theBytes, theOffset, theLength);
		}
	}

	@Override
	public void getBytes(long theIndex, LongByteBuffer theBytes, int theLength) {
		_getBytes(address(theIndex), theBytes, theLength);
	}

	/**
	 * When the target is the same class, one bulk copy writes at its absolute writer address and
	 * then moves that writer; any other buffer type gets each byte through writeByte, which moves
	 * the target's writer one step at a time.
	 */
	protected void _getBytes(long theAddress, LongByteBuffer theBytes, int theLength) {
		if (theBytes instanceof UncheckedUnsafeLongByteBuffer) {
			final UncheckedUnsafeLongByteBuffer aBuffer = (UncheckedUnsafeLongByteBuffer) theBytes;
			Memory.copyMemory(theAddress, aBuffer.mWriterAddress, theLength);
			aBuffer.mWriterAddress += theLength;
		}
		else {
			for (long aIndex = 0; aIndex < theLength; aIndex++) {
				theBytes.writeByte(_getByte(theAddress + aIndex));
			}
		}
	}

	@Override
	public LongByteBuffer copy() {
		return copy(0, mLength);
	}

	/**
	 * The result owns its own pool allocation, separate from this buffer, and must be disposed on
	 * its own; for example copy(4, 8) duplicates bytes 4 through 11.
	 */
	@Override
	public LongByteBuffer copy(long theIndex, long theLength) {
		final long aAddress = mMemoryPool.calloc(theLength);
		Memory.copyMemory(address(theIndex), aAddress, theLength);
		return new UncheckedUnsafeLongByteBuffer(mMemoryPool, aAddress, theLength);
	}

	/**
	 * Creates a view over the same memory with no allocation and no copy, so writes through either
	 * buffer are seen by both.
	 */
	@Override
	public final LongByteBuffer slice(long theIndex, long theLength) {
		return new UncheckedUnsafeLongByteBuffer(mMemoryPool, address(theIndex), theLength);
	}

	@Override
	public final LongByteBuffer setLong(long theIndex, long theValue) {
		return _setLong(address(theIndex), theValue);
	}

	@Override
	public final LongByteBuffer setInt(long theIndex, int theValue) {
		return _setInt(address(theIndex), theValue);
	}

	@Override
	public LongByteBuffer setByte(long theIndex, byte theValue) {
		return _setByte(address(theIndex), theValue);
	}

	@Override
	public LongByteBuffer setShort(long theIndex, short theValue) {
		return _setShort(address(theIndex), theValue);
	}

	@Override
	public LongByteBuffer setDouble(long theIndex, double theValue) {
		return _setDouble(address(theIndex), theValue);
	}

	@Override
	public LongByteBuffer setFloat(long theIndex, float theValue) {
		return _setFloat(address(theIndex), theValue);
	}

	/**
	 * The setters return this so calls can be chained; the indexed set methods pass base plus
	 * offset to them, and the write methods pass the writer address.
	 */
	protected final LongByteBuffer _setLong(long theAddress, long theValue) {
		Memory.putLong(theAddress, theValue);
		return this;
	}

	protected final LongByteBuffer _setInt(long theAddress, int theValue) {
		Memory.putInt(theAddress, theValue);
		return this;
	}

	protected final LongByteBuffer _setShort(long theAddress, short theValue) {
		Memory.putShort(theAddress, theValue);
		return this;
	}

	protected final LongByteBuffer _setByte(long theAddress, byte theValue) {
		Memory.putByte(theAddress, theValue);
		return this;
	}

	protected final LongByteBuffer _setDouble(long theAddress, double theValue) {
		Memory.putDouble(theAddress, theValue);
		return this;
	}

	protected final LongByteBuffer _setFloat(long theAddress, float theValue) {
		Memory.putFloat(theAddress, theValue);
		return this;
	}

	@Override
	public final LongByteBuffer setChar(long theIndex, char theValue) {
		return setShort(theIndex, (short) theValue);
	}

	@Override
	public final LongByteBuffer setBytes(long theIndex, byte[] theBytes) {
		return setBytes(theIndex, theBytes, 0, theBytes.length);
	}

	@Override
	public final LongByteBuffer setBytes(long theIndex, byte[] theBytes, int theOffset, int theLength) {
		return _setBytes(address(theIndex), theBytes, theOffset, theLength);
	}

	protected final LongByteBuffer _setBytes(long theAddress, byte[] theBytes, int theOffset, int theLength) {
		Memory.copyMemory(theBytes, theOffset, theAddress, theLength);
		return this;
	}

	@Override
	public LongByteBuffer setBytes(long theIndex, LongByteBuffer theBytes) {
		return setBytes(theIndex, theBytes, theBytes.readableBytes());
	}

	@Override
	public LongByteBuffer setBytes(long theIndex, LongByteBuffer theBytes, long theLength) {
		return _setBytes(address(theIndex), theBytes, theLength);
	}

	/**
	 * Pulls each byte with readByte, so the source's reader advances by theLength as a side
	 * effect.
	 */
	protected LongByteBuffer _setBytes(long theAddress, LongByteBuffer theBytes, long theLength) {
		for (long aIndex = 0; aIndex < theLength; aIndex++) {
			_setByte(theAddress + aIndex, theBytes.readByte());
		}

		return this;
	}

	/**
	 * Zeroes theLength bytes starting at base plus theIndex without moving either position.
	 */
	@Override
	public LongByteBuffer setZero(long theIndex, long theLength) {
		Memory.zero(address(theIndex), theLength);
		return this;
	}

	/**
	 * Each write stores at the writer address and then advances it by the value's width, using the
	 * same sizes as the reads.
	 */
	@Override
	public final LongByteBuffer writeLong(long theValue) {
		_setLong(mWriterAddress, theValue);
		mWriterAddress += 8;
		return this;
	}

	@Override
	public final LongByteBuffer writeInt(int theValue) {
		_setInt(mWriterAddress, theValue);
		mWriterAddress += 4;
		return this;
	}

	@Override
	public final LongByteBuffer writeShort(short theValue) {
		_setShort(mWriterAddress, theValue);
		mWriterAddress += 2;
		return this;
	}

	@Override
	public final LongByteBuffer writeByte(byte theValue) {
		_setByte(mWriterAddress, theValue);
		mWriterAddress++;
		return this;
	}

	@Override
	public final LongByteBuffer writeDouble(double theValue) {
		_setDouble(mWriterAddress, theValue);
		mWriterAddress += 8;
		return this;
	}

	@Override
	public final LongByteBuffer writeFloat(float theValue) {
		_setFloat(mWriterAddress, theValue);
		mWriterAddress += 4;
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
		_setBytes(mWriterAddress, theBytes, theOffset, theLength);
		mWriterAddress += theLength;
		return this;
	}

	/**
	 * The length is taken from the source before copying, because _setBytes consumes the source
	 * and shrinks its readableBytes as it reads.
	 */
	@Override
	public LongByteBuffer writeBytes(LongByteBuffer theBytes) {
		final long aLength = theBytes.readableBytes();
		_setBytes(mWriterAddress, theBytes, aLength);
		mWriterAddress += aLength;
		return this;
	}

	@Override
	public LongByteBuffer writeBytes(LongByteBuffer theBytes, long theLength) {
		_setBytes(mWriterAddress, theBytes, theLength);
		mWriterAddress += theLength;
		return this;
	}

	/**
	 * Returns the base address to the pool but leaves the address and positions as they were, so
	 * the buffer must not be used afterwards.
	 */
	@Override
	public void dispose() {
		mMemoryPool.free(mAddress);
	}
}
