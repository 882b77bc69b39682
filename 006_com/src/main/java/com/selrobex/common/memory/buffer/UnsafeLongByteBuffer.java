/*
 * Implements a bounds-checked buffer over a native memory region from a MemoryPool, keeping reader
 * and writer positions as offsets in inherited fields rather than as addresses. The protected _get
 * and _set overrides add the base address to an offset and, for long, int and short, reverse the
 * bytes whenever the platform is not big-endian. Bulk copies check their ranges with the inherited
 * assert helpers before touching memory. copy, slice and _dispose manage who owns the region
 * through the pool.
 */
package com.selrobex.common.memory.buffer;

import com.selrobex.common.memory.Memory;
import com.selrobex.common.memory.MemoryPool;

import java.nio.ByteOrder;

/**
 * Implements a {@link LongByteBuffer} by assuming an allocation of unmanaged memory.
 * 
 */
final class UnsafeLongByteBuffer extends AbstractLongByteBuffer implements OffHeapLongByteBuffer {

	/**
	 * True only on big-endian platforms; when false, long, int and short values are byte-swapped
	 * on every read and write, while double, float and byte values pass through unchanged.
	 */
	private static final boolean NATIVE_ORDER = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

	/**
	 * The address of this buffer in memory
	 */
	private long mAddress;

	/**
	 * The reference to the MemoryPool that allocated this Memory region
	 */
	private final MemoryPool mMemoryPool;

	/**
	 * The length of this block in bytes
	 */
	private long mLength;

	/**
	 * A new buffer has reader 0 and writer at theLength, so the whole region counts as readable.
	 */
	UnsafeLongByteBuffer(MemoryPool thePool, long theAddress, long theLength) {
		super(theLength);

		mMemoryPool = thePool;

		setAddress(theAddress, theLength);
		mWriterIndex = theLength;
	}

	/**
	 * Repoints the buffer and resets its positions; the previous memory is not freed here.
	 */
	@Override
	public UnsafeLongByteBuffer setAddress(long theAddress, long theLength) {
		mAddress = theAddress;
		mLength = theLength;
		mReaderIndex = 0;
		mWriterIndex = theLength;
		return this;
	}

	@Override
	public OffHeapLongByteBuffer setAddress(long theAddress) {
		return setAddress(theAddress, mLength);
	}

	/**
	 * The copy gets its own pool allocation, separate from this buffer, and must be disposed
	 * separately, whereas slice below shares memory instead.
	 */
	@Override
	public LongByteBuffer copy(long theIndex, long theLength) {
		final long aAddress = mMemoryPool.calloc(theLength);
		Memory.copyMemory(address(theIndex), aAddress, theLength);
		return new UnsafeLongByteBuffer(mMemoryPool, aAddress, theLength);
	}

	@Override
	public LongByteBuffer slice(long theIndex, long theLength) {
		return new UnsafeLongByteBuffer(mMemoryPool, address(theIndex), theLength);
	}

	@Override
	public long capacity() {
		return mLength;
	}

	@Override
	protected void _dispose() {
		mMemoryPool.free(mAddress);
	}

	@Override
	public long address() {
		return mAddress;
	}

	private long address(long theOffset) {
		return mAddress + theOffset;
	}

	@Override
	public void getBytes(long theIndex, byte[] theBytes, int theOffset, int theLength) {
		assertIndexes(theIndex, theLength, theOffset, theBytes.length);

		if (theLength != 0) {
			Memory.copyMemory(address(theIndex), theBytes, theOffset, theLength);
		}
	}

	/**
	 * The range is checked against the destination's writer index and writable space; a
	 * destination of this same class gets one bulk copy at its writer offset and a direct writer
	 * bump, and any other type is filled one writeByte at a time.
	 */
	@Override
	public void getBytes(long theIndex, LongByteBuffer theBytes, int theLength) {
		assertIndexes(theIndex, theLength, theBytes.writerIndex(), theBytes.writableBytes());
		if (theBytes instanceof UnsafeLongByteBuffer) {
			final UnsafeLongByteBuffer aBuffer = (UnsafeLongByteBuffer) theBytes;
			Memory.copyMemory(address(theIndex), aBuffer.address(aBuffer.writerIndex()), theLength);
			aBuffer.mWriterIndex += theLength;
		}
		else {
			for (long aIndex = 0; aIndex < theLength; aIndex++) {
				theBytes.writeByte(getByte(theIndex + aIndex));
			}
		}
	}

	@Override
	public LongByteBuffer setBytes(long theIndex, byte[] theBytes, int theOffset, int theLength) {
		assertIndexes(theIndex, theLength, theOffset, theBytes.length);
		Memory.copyMemory(theBytes, theOffset, address(theIndex), theLength);

		return this;
	}

	@Override
	public LongByteBuffer setBytes(long theIndex, LongByteBuffer theBytes, long theLength) {
		assertValidIndex(theIndex, theLength);
		// Rejects the request before writing anything when the source holds fewer readable bytes,
		// so asking for 5 with only 3 readable throws; after that, each byte read advances the
		// source's reader.
		if (theLength > theBytes.readableBytes()) {
			throw new IllegalArgumentException(String.format("Write %d bytes, but only %d are available.", theLength, theBytes.readableBytes()));
		}

		for (long aIndex = 0; aIndex < theLength; aIndex++) {
			setByte(aIndex + theIndex, theBytes.readByte());
		}

		return this;
	}

	@Override
	public LongByteBuffer setZero(long theIndex, long theLength) {
		assertValidIndex(theIndex, theLength);
		Memory.zero(address(theIndex), theLength);
		return this;
	}

	@Override
	protected long _getLong(long theIndex) {
		final long aValue = Memory.getLong(address(theIndex));
		return NATIVE_ORDER ? aValue : Long.reverseBytes(aValue);
	}

	@Override
	protected double _getDouble(long theIndex) {
		return Memory.getDouble(address(theIndex));
	}

	@Override
	protected float _getFloat(long theIndex) {
		return Memory.getFloat(address(theIndex));
	}

	@Override
	protected int _getInt(long theIndex) {
		final int aValue = Memory.getInt(address(theIndex));
		return NATIVE_ORDER ? aValue : Integer.reverseBytes(aValue);
	}

	@Override
	protected short _getShort(long theIndex) {
		final short aValue = Memory.getShort(address(theIndex));
		return NATIVE_ORDER ? aValue : Short.reverseBytes(aValue);
	}

	@Override
	protected byte _getByte(long theIndex) {
		return Memory.getByte(address(theIndex));
	}

	@Override
	protected void _setLong(long theIndex, long theValue) {
		Memory.putLong(address(theIndex), NATIVE_ORDER ? theValue : Long.reverseBytes(theValue));
	}

	@Override
	protected void _setInt(long theIndex, int theValue) {
		Memory.putInt(address(theIndex), NATIVE_ORDER ? theValue : Integer.reverseBytes(theValue));
	}

	@Override
	protected void _setShort(long theIndex, short theValue) {
		Memory.putShort(address(theIndex), NATIVE_ORDER ? theValue : Short.reverseBytes(theValue));
	}

	@Override
	protected void _setByte(long theIndex, byte theValue) {
		Memory.putByte(address(theIndex), theValue);
	}

	@Override
	protected void _setDouble(long theIndex, double theValue) {
		Memory.putDouble(address(theIndex), theValue);
	}

	@Override
	protected void _setFloat(long theIndex, float theValue) {
		Memory.putFloat(address(theIndex), theValue);
	}
}
