/*
 * Gives positioned typed reads and writes over a Java byte array by forwarding every call to one
 * delegate accessor built over that array. The delegate is Unsafe-backed when UnsafeUtil reports
 * Unsafe as available and a plain array accessor otherwise, and both use the system byte order.
 * BaseDataOutput relies on that order when it serializes a split value into its temporary array
 * and copies only part of it. setMemory swaps the backing array in place, so one instance can be
 * reused across buffers while getBuffer keeps returning the array in use.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.ByteArrayMemoryAccessor;
import com.selrobex.memory.memoryblock.UnsafeByteArrayMemoryAccessor;

/**
 * A {@link MemoryAccessor} backed by a byte array. All operations are delegated to an accessor over that array.
 * This class is not thread safe.
 */
public final class BufferMemoryAccessor implements MemoryAccessor {

	/**
	 * The accessor over the byte array.
	 */
	private final MemoryAccessor mAccessor;
	
	/**
	 * Buffer
	 */
	private byte[] mBuffer;

	/**
	 * Create a new memory accessor instance.
	 *
	 */
	BufferMemoryAccessor(byte[] theBuffer) {
		// The delegate is chosen once here. setMemory later casts it back to the same concrete
		// type, which holds because both places read the same UNSAFE_AVAILABLE flag.
		mAccessor = createMemoryAccessor(theBuffer);
		// Kept alongside the delegate so getBuffer can return the array without asking the
		// delegate for it.
		mBuffer = theBuffer;
	}

	private MemoryAccessor createMemoryAccessor(byte[] theBlock) {
		// Passing the system byte order makes multi-byte values land in the array the way the
		// platform lays them out, which is what lets BaseDataOutput's partial copies from its
		// temporary array match a full put.
		return UnsafeUtil.UNSAFE_AVAILABLE ? new UnsafeByteArrayMemoryAccessor(theBlock, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN) : new ByteArrayMemoryAccessor(theBlock, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
	}

	public void setMemory(byte[] theMemory) {
		// The branch mirrors the constructor's choice; the delegate object stays the same and only
		// its backing array changes.
		if (UnsafeUtil.UNSAFE_AVAILABLE) {
			((UnsafeByteArrayMemoryAccessor) mAccessor).setMemory(theMemory);
		} else {
			((ByteArrayMemoryAccessor) mAccessor).setMemory(theMemory);
		}
		mBuffer = theMemory;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte getByte(final long theAddress) {
		return mAccessor.getByte(theAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putByte(final long theAddress, final byte theValue) {
		// BaseDataOutput passes its running mPosition as the address, so its writes are offsets
		// counted from index 0 of the current array.
		mAccessor.putByte(theAddress, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public short getShort(final long theAddress) {
		return mAccessor.getShort(theAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putShort(final long theAddress, final short theValue) {
		mAccessor.putShort(theAddress, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getInt(final long theAddress) {
		return mAccessor.getInt(theAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putInt(final long theAddress, final int theValue) {
		// BaseDataOutput calls this only when no skip is pending and the write limit leaves room
		// for all four bytes; otherwise it copies a byte range through copyFromByteArray instead.
		mAccessor.putInt(theAddress, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getFloat(final long theAddress) {
		return mAccessor.getFloat(theAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putFloat(final long theAddress, final float theValue) {
		mAccessor.putFloat(theAddress, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLong(final long theAddress) {
		return mAccessor.getLong(theAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putLong(final long theAddress, final long theValue) {
		mAccessor.putLong(theAddress, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getDouble(final long theAddress) {
		return mAccessor.getDouble(theAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putDouble(final long theAddress, final double theValue) {
		mAccessor.putDouble(theAddress, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getBoolean(final long theAddress) {
		return mAccessor.getBoolean(theAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putBoolean(final long theAddress, final boolean theValue) {
		mAccessor.putBoolean(theAddress, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public char getChar(final long theAddress) {
		return mAccessor.getChar(theAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putChar(final long theAddress, final char theValue) {
		mAccessor.putChar(theAddress, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyMemory(final long theSrcAddress, final long theDstAddress, final long lengthBytes) {
		mAccessor.copyMemory(theSrcAddress, theDstAddress, lengthBytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyToNativeMemory(final long theSrcAddress, final long theDstAddress, final long lengthBytes) {
		mAccessor.copyToNativeMemory(theSrcAddress, theDstAddress, lengthBytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyFromByteArray(final byte[] theSourceArray, final int theOffset, final long theDstAddress, final int theLength) {
		// Used by BaseDataOutput for byte arrays, strings and the partial tails of split
		// primitives, again with its mPosition as the destination address.
		mAccessor.copyFromByteArray(theSourceArray, theOffset, theDstAddress, theLength);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyFromLongArray(final long[] theSourceArray, final int theOffset, final long theDstAddress, final int theLength) {
		mAccessor.copyFromLongArray(theSourceArray, theOffset, theDstAddress, theLength);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyToByteArray(final long theSrcAddress, final byte[] theDstArray, final int theDstOffset, final int theLength) {
		mAccessor.copyToByteArray(theSrcAddress, theDstArray, theDstOffset, theLength);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyToLongArray(final long[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLength) {
		mAccessor.copyToLongArray(theDstArray, theSrcAddress, theDstOffset, theLength);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyToCharArray(final char[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLength) {
		mAccessor.copyToCharArray(theDstArray, theSrcAddress, theDstOffset, theLength);
	}

	/**
	 * Whether the system byte order is big endian.
	 *
	 * @return true if big endian
	 */
	public boolean isBigEndian() {
		return ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;
	}

	/**
	 * Get access to the underlying buffer.
	 *
	 * @return byte array
	 */
	public byte[] getBuffer() {
		// Returns the array installed by the last setMemory call, or the constructor's array if
		// setMemory was never called. It is the array object itself, so writes through it and
		// through this accessor reach the same bytes.
		return mBuffer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMemory(final long theAddress, final long theLengthBytes, final byte theValue) {
		mAccessor.setMemory(theAddress, theLengthBytes, theValue);
	}
}
