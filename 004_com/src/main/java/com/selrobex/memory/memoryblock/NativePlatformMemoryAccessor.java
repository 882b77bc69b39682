/*
 * Gives a view of native memory starting at a fixed base address: each method adds mBaseAddress to
 * its in-region address arguments and forwards to SystemMemoryAccessor.NATIVE_MEMORY. Values
 * therefore use that accessor's byte order, and this class checks no range. NativeMemoryBlock
 * builds one over its data area and one over its header when the requested byte order equals the
 * platform's.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

/**
 *
 * Used in the case when the endianness the client considers
 * to be the default for a {@link MemoryBlock} matches the endianness of the underlying
 * JVM.
 *
 */
public final class NativePlatformMemoryAccessor implements MemoryAccessor {
	/**
	 * Absolute address that offset 0 maps to. Example: with base 4096, getInt(8) reads the four
	 * bytes at 4104 to 4107.
	 */
	private final long mBaseAddress;

	public NativePlatformMemoryAccessor(final long theBaseAddress) {
		mBaseAddress = theBaseAddress;
	}

	@Override
	public boolean isBigEndian() {
		// Taken from the system accessor rather than a stored flag, since every value passes
		// through that accessor.
		return SystemMemoryAccessor.NATIVE_MEMORY.isBigEndian();
	}

	@Override
	public boolean getBoolean(final long theAddress) {
		// Rebasing happens on each call, so the same relative address always reaches the same byte
		// for this instance.
		return SystemMemoryAccessor.NATIVE_MEMORY.getBoolean(mBaseAddress + theAddress);
	}

	@Override
	public void putBoolean(final long theAddress,
						   final boolean theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putBoolean(mBaseAddress + theAddress, theValue);
	}

	@Override
	public byte getByte(final long theAddress) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getByte(mBaseAddress + theAddress);
	}

	@Override
	public void putByte(final long theAddress, final byte theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putByte(mBaseAddress + theAddress, theValue);
	}

	@Override
	public char getChar(final long theAddress) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getChar(mBaseAddress + theAddress);
	}

	@Override
	public void putChar(final long theAddress,
						final char theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putChar(mBaseAddress + theAddress, theValue);
	}

	@Override
	public short getShort(final long theAddress) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getShort(mBaseAddress + theAddress);
	}

	@Override
	public void putShort(final long theAddress,
						 final short theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putShort(mBaseAddress + theAddress, theValue);
	}

	@Override
	public int getInt(final long theAddress) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getInt(mBaseAddress + theAddress);
	}

	@Override
	public void putInt(final long theAddress,
					   final int theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putInt(mBaseAddress + theAddress, theValue);
	}

	@Override
	public float getFloat(final long theAddress) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getFloat(mBaseAddress + theAddress);
	}

	@Override
	public void putFloat(final long theAddress,
						 final float theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putFloat(mBaseAddress + theAddress, theValue);
	}

	@Override
	public long getLong(final long theAddress) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getLong(mBaseAddress + theAddress);
	}

	@Override
	public void putLong(final long theAddress,
						final long theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putLong(mBaseAddress + theAddress, theValue);
	}

	@Override
	public double getDouble(final long theAddress) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getDouble(mBaseAddress + theAddress);
	}

	@Override
	public void putDouble(final long theAddress,
						  final double theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putDouble(mBaseAddress + theAddress, theValue);
	}

	@Override
	public void copyMemory(final long theSrcAddress,
						   final long theDstAddress,
						   final long lengthBytes) {
		// Source and destination are both offsets from the same base, so this moves bytes within
		// the region.
		SystemMemoryAccessor.NATIVE_MEMORY.copyMemory(mBaseAddress + theSrcAddress, mBaseAddress + theDstAddress, lengthBytes);
	}

	@Override
	public void copyFromByteArray(final byte[] theSourceArray,
								  final int theOffset,
								  final long theDstAddress,
								  final int theLength) {
		// Only the destination is rebased; theOffset indexes the Java array.
		SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(theSourceArray, theOffset, mBaseAddress + theDstAddress, theLength);
	}

	@Override
	public void copyFromLongArray(final long[] theSourceArray,
								  final int theOffset,
								  final long theDstAddress,
								  final int theLength) {
		SystemMemoryAccessor.NATIVE_MEMORY.copyFromLongArray(theSourceArray, theOffset, mBaseAddress + theDstAddress, theLength);
	}

	@Override
	public void copyToByteArray(final long theSrcAddress,
								final byte[] theDstArray,
								final int theDstOffset,
								final int theLength) {
		SystemMemoryAccessor.NATIVE_MEMORY.copyToByteArray(mBaseAddress + theSrcAddress, theDstArray, theDstOffset, theLength);
	}

	@Override
	public void copyToLongArray(final long[] theDstArray,
								final long theSrcAddress,
								final long theDstOffset,
								final long theLength) {
		// Only the source is rebased; theDstOffset and theLength pass through in whatever units
		// the system accessor uses for long arrays.
		SystemMemoryAccessor.NATIVE_MEMORY.copyToLongArray(theDstArray, mBaseAddress + theSrcAddress, theDstOffset, theLength);
	}

	@Override
	public void copyToCharArray(final char[] theDstArray,
								final long theSrcAddress,
								final long theDstOffset,
								final long theLength) {
		SystemMemoryAccessor.NATIVE_MEMORY.copyToCharArray(theDstArray, mBaseAddress + theSrcAddress, theDstOffset, theLength);
	}

	@Override
	public void copyToNativeMemory(final long theSrcAddress,
								   final long theDstAddress,
								   final long theLengthBytes) {
		// The destination stays absolute, so the bytes can land outside this region, such as in
		// another block's memory; copyMemory is used because both ends are native.
		SystemMemoryAccessor.NATIVE_MEMORY.copyMemory(mBaseAddress + theSrcAddress, theDstAddress, theLengthBytes);
	}

	@Override
	public void setMemory(final long theAddress,
						  final long theLengthBytes,
						  final byte theValue) {
		// Fills theLengthBytes bytes starting at mBaseAddress + theAddress with theValue.
		SystemMemoryAccessor.NATIVE_MEMORY.setMemory(mBaseAddress + theAddress, theLengthBytes, theValue);
	}
}
