package com.selrobex.memory.accessor;

import com.selrobex.common.base.Disposable;

/**
 * Interface for accessing offheap memory.
 */
public interface MemoryAccessor extends Disposable {

    /**
     * Sentinel for an address that is not set.
     */
    public static final long NULL_ADDRESS = -1;

    byte getByte(long address);

    void putByte(long address, byte value);

    short getShort(long address);

    void putShort(long address, short value);

    int getInt(long address);

    void putInt(long address, int value);

    float getFloat(long address);

    void putFloat(long address, float value);

    long getLong(long address);

    void putLong(long address, long value);

    double getDouble(long address);

    void putDouble(long address, double value);

    boolean getBoolean(long address);

    void putBoolean(long address, boolean value);

    char getChar(long address);

    void putChar(long address, char value);

    void copyMemory(long srcAddress, long dstAddress, long lengthInBytes);

    void copyFromByteArray(byte[] srcArray, int srcOffset, long offsetDest, int lengthInBytes);

    void copyFromLongArray(long[] srcArray, int srcPosition, long offsetDest, int lengthInBytes);

    /**
     * Argument order differs: copyToByteArray takes the source offset first, while copyToLongArray
     * and copyToCharArray take the destination array and offset first.
     */
    void copyToByteArray(long srcOffset, byte[] dest, int dstArrayOffset, int lengthInBytes);

    void copyToLongArray(long[] dest, long destOffset, long srcOffset, long length);

    void copyToCharArray(char[] dest, long dstOffSet, long srcOffset, long lengthInBytes);

    /**
     * Returns whether the memory is accessed in big endian ordering.
     */
    boolean isBigEndian();

    /**
     * Optional operation; implementations that do not override it reject every call.
     */
    default void copyToNativeMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param srcAddress the memory to start from
     * @param lengthInBytes the number of bytes to set
     * @param value the byte value to fill the memory with
     */
    void setMemory(final long srcAddress, final long lengthInBytes, byte value);

    /**
     * No-op by default; implementations that must release anything override it.
     */
    @Override
    default  void dispose() {

    }

}
