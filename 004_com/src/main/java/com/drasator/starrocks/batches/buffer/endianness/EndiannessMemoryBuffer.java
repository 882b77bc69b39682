package com.drasator.starrocks.batches.buffer.endianness;

import com.drasator.starrocks.StarrocksUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Off-heap buffer holding the bytes of a native write batch. Plain puts use the platform byte
 * order; the little- and big-endian puts name their order. Methods taking an address write there
 * without moving the position.
 */
public final class EndiannessMemoryBuffer {

    static {
        StarrocksUtils.loadLibrary();
    }

    /**
     * Capacity used when a negative capacity is requested.
     */
    public static final int DEFAULT_CAPACITY = 4 << 20;

    /**
     * Buffer with no room, for batches that send every record straight to the database.
     */
    public static final EndiannessMemoryBuffer DUMMY = new EndiannessMemoryBuffer(0L, 0);

    private final long mKernelAddress;
    private ByteBuffer mBuffer;

    private EndiannessMemoryBuffer(long theKernelAddress, int theCapacity) {
        mKernelAddress = theKernelAddress;
        mBuffer = ByteBuffer.allocateDirect(theCapacity).order(ByteOrder.nativeOrder());
    }

    /**
     * Creates the buffer of a write batch of the given storage kernel; a negative capacity means
     * {@link #DEFAULT_CAPACITY}.
     */
    public static EndiannessMemoryBuffer createNativeWriteBatch(long theKernelAddress, int theCapacity) {
        return new EndiannessMemoryBuffer(theKernelAddress, theCapacity < 0 ? DEFAULT_CAPACITY : theCapacity);
    }

    public int getPosition() {
        return mBuffer.position();
    }

    public void setPosition(int thePosition) {
        mBuffer.position(thePosition);
    }

    /**
     * Bytes left between the position and the end of the buffer.
     */
    public int available() {
        return mBuffer.remaining();
    }

    public void clear() {
        mBuffer.clear();
    }

    /**
     * Hands the first theLength bytes to the database as one write batch.
     */
    public void writeBatch(long theDbHandle, boolean theBulkMode, int theLength) {
        writeBatch(mKernelAddress, theDbHandle, mBuffer, theLength, theBulkMode);
    }

    public void dispose() {
        if (this != DUMMY) {
            mBuffer = ByteBuffer.allocateDirect(0);
        }
    }

    public void putByte(byte theValue) {
        mBuffer.put(theValue);
    }

    public void putByte(int theAddress, byte theValue) {
        mBuffer.put(theAddress, theValue);
    }

    public void put(byte[] theData) {
        mBuffer.put(theData);
    }

    public void put(byte[] theData, int theOffset, int theLength) {
        mBuffer.put(theData, theOffset, theLength);
    }

    public void put(int theAddress, byte[] theData, int theOffset, int theLength) {
        ByteBuffer aView = mBuffer.duplicate();
        aView.position(theAddress);
        aView.put(theData, theOffset, theLength);
    }

    public void putShort(short theValue) {
        mBuffer.putShort(theValue);
    }

    public void putChar(char theValue) {
        mBuffer.putChar(theValue);
    }

    public void putInt(int theValue) {
        mBuffer.putInt(theValue);
    }

    public void putLong(long theValue) {
        mBuffer.putLong(theValue);
    }

    public void putFloat(float theValue) {
        mBuffer.putFloat(theValue);
    }

    public void putDouble(double theValue) {
        mBuffer.putDouble(theValue);
    }

    public void putIntLittleEndian(int theAddress, int theValue) {
        mBuffer.putInt(theAddress, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? theValue : Integer.reverseBytes(theValue));
    }

    public void putLongLittleEndian(long theValue) {
        mBuffer.putLong(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? theValue : Long.reverseBytes(theValue));
    }

    public void putLongBigEndian(long theValue) {
        mBuffer.putLong(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? theValue : Long.reverseBytes(theValue));
    }

    public void putLongBigEndian(int theAddress, long theValue) {
        mBuffer.putLong(theAddress, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? theValue : Long.reverseBytes(theValue));
    }

    /**
     * Writes the value as an unsigned varint (7 bits a byte, low bits first) at the position.
     *
     * @return the number of bytes written
     */
    public int putVarInt32(int theValue) {
        int aWritten = putVarInt32(mBuffer.position(), theValue);
        mBuffer.position(mBuffer.position() + aWritten);
        return aWritten;
    }

    /**
     * Writes the value as an unsigned varint at the address.
     *
     * @return the number of bytes written
     */
    public int putVarInt32(int theAddress, int theValue) {
        int aAddress = theAddress;
        while ((theValue & ~0x7F) != 0) {
            mBuffer.put(aAddress++, (byte) ((theValue & 0x7F) | 0x80));
            theValue >>>= 7;
        }
        mBuffer.put(aAddress++, (byte) theValue);
        return aAddress - theAddress;
    }

    private static native void writeBatch(long theKernelAddress, long theDbHandle, ByteBuffer theBuffer, int theLength, boolean theBulkMode);
}
