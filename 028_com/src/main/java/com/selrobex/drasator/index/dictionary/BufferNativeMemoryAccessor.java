/*
 * Reads and writes primitive values in native memory at positions relative to a base address
 * stored by setAddress, which matches the way BaseDataOutput counts mPosition from 0. Each typed
 * get and put adds mAddress to its position and forwards to SystemMemoryAccessor.NATIVE_MEMORY,
 * while the bulk copy and fill methods forward their addresses unchanged. setAddress has to run
 * before any typed access, because until then mAddress is 0 and positions are used as raw
 * addresses.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

/**
 * <p>This is an implementation of {@code MemoryAccessor} which works with native memory assuming that the basis address is set
 * by the {@code setAddress} method.</p>
 *
 */
public class BufferNativeMemoryAccessor implements MemoryAccessor {

	/**
	 * Basis address of the buffer
	 */
	long mAddress;

	/**
	 * Sets the address of the buffer
	 *
	 * @param theAddress address in the native memory allocated
	 */
	void setAddress(final long theAddress) {
		// Replacing the base re-bases every later typed access. For example, after
		// setAddress(4096), putInt at position 8 writes the bytes at 4104 to 4107.
		this.mAddress = theAddress;
	}

	@Override
	public byte getByte(final long thePosition) {
		// Every typed accessor computes its address the same way, so the argument is an offset
		// from the base, not an absolute address.
		return SystemMemoryAccessor.NATIVE_MEMORY.getByte(mAddress + thePosition);
	}

	@Override
	public void putByte(final long thePosition, final byte theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putByte(mAddress + thePosition, theValue);
	}

	@Override
	public short getShort(final long thePosition) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getShort(mAddress + thePosition);
	}

	@Override
	public void putShort(final long thePosition, final short theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putShort(mAddress + thePosition, theValue);
	}

	@Override
	public int getInt(final long thePosition) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getInt(mAddress + thePosition);
	}

	@Override
	public void putInt(final long thePosition, final int theValue) {
		// BaseDataOutput calls this with its mPosition, so after setAddress(base), consecutive
		// writeInt calls land at base, base + 4, base + 8 and so on.
		SystemMemoryAccessor.NATIVE_MEMORY.putInt(mAddress + thePosition, theValue);
	}

	@Override
	public float getFloat(final long thePosition) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getFloat(mAddress + thePosition);
	}

	@Override
	public void putFloat(final long thePosition, final float theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putFloat(mAddress + thePosition, theValue);
	}

	@Override
	public long getLong(final long thePosition) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getLong(mAddress + thePosition);
	}

	@Override
	public void putLong(final long thePosition, final long theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putLong(mAddress + thePosition, theValue);
	}

	@Override
	public double getDouble(final long thePosition) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getDouble(mAddress + thePosition);
	}

	@Override
	public void putDouble(final long thePosition, final double theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putDouble(mAddress + thePosition, theValue);
	}

	@Override
	public boolean getBoolean(final long thePosition) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getBoolean(mAddress + thePosition);
	}

	@Override
	public void putBoolean(final long thePosition, final boolean theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putBoolean(mAddress + thePosition, theValue);
	}

	@Override
	public char getChar(final long thePosition) {
		return SystemMemoryAccessor.NATIVE_MEMORY.getChar(mAddress + thePosition);
	}

	@Override
	public void putChar(final long thePosition, final char theValue) {
		SystemMemoryAccessor.NATIVE_MEMORY.putChar(mAddress + thePosition, theValue);
	}

	@Override
	public void copyMemory(final long theSrcAddress, final long theDstAddress, final long lengthBytes) {
		// Both addresses pass through without adding mAddress, so unlike the typed methods this
		// takes absolute native addresses.
		SystemMemoryAccessor.NATIVE_MEMORY.copyMemory(theSrcAddress, theDstAddress, lengthBytes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyFromByteArray(final byte[] theSourceArray, final int theOffset, final long theDstAddress, final int theLength) {
		// theDstAddress is likewise used as given, with no mAddress added.
		SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(theSourceArray, theOffset, theDstAddress, theLength);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyFromLongArray(final long[] theSourceArray, final int theOffset, final long theDstAddress, final int theLength) {
		SystemMemoryAccessor.NATIVE_MEMORY.copyFromLongArray(theSourceArray, theOffset, theDstAddress, theLength);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyToByteArray(final long theSrcAddress, final byte[] theDstArray, final int theDstOffset, final int theLength) {
		SystemMemoryAccessor.NATIVE_MEMORY.copyToByteArray(theSrcAddress, theDstArray, theDstOffset, theLength);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyToLongArray(final long[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLength) {
		SystemMemoryAccessor.NATIVE_MEMORY.copyToLongArray(theDstArray, theSrcAddress, theDstOffset, theLength);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyToCharArray(final char[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLength) {
		SystemMemoryAccessor.NATIVE_MEMORY.copyToCharArray(theDstArray, theSrcAddress, theDstOffset, theLength);
	}

	/**
	 * Whether the system byte order is big endian.
	 *
	 * @return true if big endian
	 */
	public boolean isBigEndian() {
		// Returns the platform flag only; it does not depend on mAddress or any other state of
		// this instance.
		return ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMemory(final long thePosition, final long theLengthBytes, final byte theValue) {
		// thePosition is used as is, without adding mAddress, so despite its name it is an
		// absolute address.
		SystemMemoryAccessor.NATIVE_MEMORY.setMemory(thePosition, theLengthBytes, theValue);
	}
}
