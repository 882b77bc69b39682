/*
 * Owns two off-heap regions obtained from Unsafe.allocateMemory: a data area of the requested size
 * and a fixed header area. It exposes typed reads and writes on the data area through a
 * MemoryAccessor chosen by byte order. Typed get/put and the copy helpers pass their addresses
 * unchanged to that accessor. In contrast, read, copyFromReader and copyFromMemoryBlock compute
 * absolute addresses from mBaseAddress themselves and move raw bytes through the system accessor
 * or the reader. Both regions stay usable only until dispose frees them.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * <p>
 * A block of memory allocated and managed using the native
 * {@link sun.misc.Unsafe} class.
 * </p>
 */
public final class NativeMemoryBlock extends BaseMemoryBlock {

    /**
     * Absolute start of the data area; read, copyFromReader and copyFromMemoryBlock add their
     * offsets to it.
     */
    private final long mBaseAddress;

	private final long mHeaderAddress;

	/**
	 * Built over mHeaderAddress with the same byte order choice as the data accessor, and handed
	 * out by getHeader.
	 */
	private final MemoryAccessor mBlockHeader;

	/**
	 * Accessor over the data area that every typed get/put and copy helper of this class forwards
	 * to.
	 */
	private final MemoryAccessor mBaseMemoryAccessor;

	public NativeMemoryBlock(final int blockSize, boolean useBigEndian) {
		super(blockSize, useBigEndian);
		// Memory from allocateMemory is not zeroed, so the data area holds arbitrary bytes until
		// something writes it.
		this.mBaseAddress = allocate(blockSize);
		// the block header occupies 40 bytes
		this.mHeaderAddress = allocate(40);
		// Both accessors get the same endianness flag, so header and data follow one byte order.
		this.mBlockHeader = createMemoryAccessor(mHeaderAddress, useBigEndian);
		this.mBaseMemoryAccessor = createMemoryAccessor(mBaseAddress, useBigEndian);
	}

	@Override
	public MemoryType type() {
		return MemoryType.NATIVE;
	}

	@Override
	public void copyFromReader(final ByteReader theReader,
							   final int theDstOffset,
							   final int theLength) {
		try {
			// The reader writes theLength bytes straight to the absolute address, so callers must
			// keep theDstOffset + theLength within the block size. The IOException goes to
			// Utilities.rethrow and its result is thrown, which keeps the override free of a
			// throws clause.
			theReader.readNative(mBaseAddress + theDstOffset, theLength);
		}
		catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public void copyFromMemoryBlock(final MemoryBlock theSourceMemoryBlock,
									final int theSourceBlockOffset,
									final int theTargetBlockOffset,
									final int theBytesToCopy) {
		// Control is inverted: the source block copies out of itself into this block's absolute
		// address, so each block type only has to know how to read into native memory.
		theSourceMemoryBlock.read(mBaseAddress + theTargetBlockOffset, theSourceBlockOffset, theBytesToCopy);
	}

	@Override
	public int read(final byte[] theTargetData,
					final int theTargetOffset,
					final int theSourceOffset,
					final int theLength) {
		// Uses the system accessor with an absolute address rather than mBaseMemoryAccessor.
		// Example: read(target, 0, 16, 32) copies the 32 bytes starting 16 bytes into the block
		// into target[0..31] and returns 32; the requested length is always the result.
		SystemMemoryAccessor.NATIVE_MEMORY.copyToByteArray(mBaseAddress + theSourceOffset,
		                                                   theTargetData,
		                                                   theTargetOffset,
		                                                   theLength);

		return theLength;
	}

	@Override
	public int read(final long theTargetAddress,
					final int theSourceOffset,
					final int theLength) {
		// Raw bytes go from theSourceOffset in this block to an absolute native address;
		// copyFromMemoryBlock on another block arrives here.
		SystemMemoryAccessor.NATIVE_MEMORY.copyMemory(mBaseAddress + theSourceOffset,
		                                              theTargetAddress,
		                                              theLength);

		return theLength;
	}

	@Override
	public MemoryAccessor getHeader() {
		return mBlockHeader;
	}

	@Override
	public void dispose() {
		// Both regions came from allocate, so both are released here; the accessors still hold the
		// old addresses, so no method may be called afterwards.
		UnsafeUtil.UNSAFE.freeMemory(mBaseAddress);
		UnsafeUtil.UNSAFE.freeMemory(mHeaderAddress);
	}

	@Override
	public boolean isBigEndian() {
		// With NativePlatformMemoryAccessor this is the platform order, which createMemoryAccessor
		// picks only when it equals the requested one.
		return mBaseMemoryAccessor.isBigEndian();
	}

	@Override
	public boolean getBoolean(final long theAddress) {
		// The address goes unchanged to mBaseMemoryAccessor, built over mBaseAddress;
		// NativePlatformMemoryAccessor adds that base, so 0 is the first data byte.
		return mBaseMemoryAccessor.getBoolean(theAddress);
	}

	@Override
	public void putBoolean(final long theAddress,
						   final boolean theValue) {
		mBaseMemoryAccessor.putBoolean(theAddress, theValue);
	}

	@Override
	public byte getByte(final long theAddress) {
		return mBaseMemoryAccessor.getByte(theAddress);
	}

	@Override
	public void putByte(final long theAddress,
						final byte theValue) {
		mBaseMemoryAccessor.putByte(theAddress, theValue);
	}

	@Override
	public char getChar(final long theAddress) {
		return mBaseMemoryAccessor.getChar(theAddress);
	}

	@Override
	public void putChar(final long theAddress,
						final char theValue) {
		mBaseMemoryAccessor.putChar(theAddress, theValue);
	}

	@Override
	public short getShort(final long theAddress) {
		return mBaseMemoryAccessor.getShort(theAddress);
	}

	@Override
	public void putShort(final long theAddress,
						 final short theValue) {
		mBaseMemoryAccessor.putShort(theAddress, theValue);
	}

	@Override
	public int getInt(final long theAddress) {
		return mBaseMemoryAccessor.getInt(theAddress);
	}

	@Override
	public void putInt(final long theAddress,
					   final int theValue) {
		mBaseMemoryAccessor.putInt(theAddress, theValue);
	}

	@Override
	public float getFloat(final long theAddress) {
		return mBaseMemoryAccessor.getFloat(theAddress);
	}

	@Override
	public void putFloat(final long theAddress,
						  final float theValue) {
		mBaseMemoryAccessor.putFloat(theAddress, theValue);
	}

	@Override
	public long getLong(final long theAddress) {
		return mBaseMemoryAccessor.getLong(theAddress);
	}

	@Override
	public void putLong(final long theAddress, final long theValue) {
		mBaseMemoryAccessor.putLong(theAddress, theValue);
	}

	@Override
	public double getDouble(final long theAddress) {
		return mBaseMemoryAccessor.getDouble(theAddress);
	}

	@Override
	public void putDouble(final long theAddress, final double theValue) {
		mBaseMemoryAccessor.putDouble(theAddress, theValue);
	}

	@Override
	public void copyMemory(final long theSrcAddress,
						   final long theDstAddress,
						   final long lengthBytes) {
		// Both addresses are handed to mBaseMemoryAccessor, unlike copyToNativeMemory, whose
		// destination that accessor may treat as absolute.
		mBaseMemoryAccessor.copyMemory(theSrcAddress, theDstAddress, lengthBytes);
	}

	@Override
	public void copyFromByteArray(final byte[] theSourceArray,
								  final int theOffset,
								  final long theDstAddress,
								  final int theLength) {
		mBaseMemoryAccessor.copyFromByteArray(theSourceArray, theOffset, theDstAddress, theLength);
	}

	@Override
	public void copyFromLongArray(final long[] theSourceArray,
								  final int theOffset,
								  final long theDstAddress,
								  final int theLength) {
		mBaseMemoryAccessor.copyFromLongArray(theSourceArray, theOffset, theDstAddress, theLength);
	}

	@Override
	public void copyToByteArray(final long theSrcAddress,
								final byte[] theDstArray,
								final int theDstOffset,
								final int theLength) {
		mBaseMemoryAccessor.copyToByteArray(theSrcAddress, theDstArray, theDstOffset, theLength);
	}

	@Override
	public void copyToLongArray(final long[] theDstArray,
								final long theSrcAddress,
								final long theDstOffset,
								final long theLength) {
		mBaseMemoryAccessor.copyToLongArray(theDstArray, theSrcAddress, theDstOffset, theLength);
	}

	@Override
	public void copyToCharArray(final char[] theDstArray,
								final long theSrcAddress,
								final long theDstOffset,
								final long theLength) {
		mBaseMemoryAccessor.copyToCharArray(theDstArray, theSrcAddress, theDstOffset, theLength);
	}

	@Override
	public void copyToNativeMemory(final long theSrcAddress,
								   final long theDstAddress,
								   final long theLengthBytes) {
		mBaseMemoryAccessor.copyToNativeMemory(theSrcAddress, theDstAddress, theLengthBytes);
	}

	@Override
	public void setMemory(final long theAddress,
						  final long theLengthBytes,
						  final byte theValue) {
		mBaseMemoryAccessor.setMemory(theAddress, theLengthBytes, theValue);
	}

	private long allocate(final int theBlockSize) {
		// The int size widens to long; Unsafe rejects a negative size with
		// IllegalArgumentException and a failed allocation with OutOfMemoryError.
		return UnsafeUtil.UNSAFE.allocateMemory(theBlockSize);
	}

	private MemoryAccessor createMemoryAccessor(final long theBaseAddress,
	                                            final boolean theUseBigEndian) {

		// Example: on a little-endian platform, useBigEndian false picks
		// NativePlatformMemoryAccessor, which forwards straight to the system accessor; true picks
		// NativeMemoryAccessor, which is given the requested order.
		return theUseBigEndian == SystemMemoryAccessor.NATIVE_MEMORY.isBigEndian()
		       ? new NativePlatformMemoryAccessor(theBaseAddress)
		       : new NativeMemoryAccessor(theBaseAddress, theUseBigEndian);
	}
}
