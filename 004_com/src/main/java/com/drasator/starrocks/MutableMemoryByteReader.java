/*
 * Reads primitives from a slice of a reusable byte array, decoding in the platform's native byte
 * order through ByteOrderUtil. setBytes points it at an array, an offset and a length. Each read
 * advances an absolute index into the array, while getPosition and setPosition translate to and
 * from offsets relative to the start of the slice.
 */
package com.drasator.starrocks;

import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;

import java.io.IOException;

/**
 * Byte reader over a reusable region of a byte array, reading in system byte order.
 */
public final class MutableMemoryByteReader extends AbstractByteReader {

    private int mOffset;
    private int mLength;
    private int mPosition;
    private byte[] mBytes;

    @Override
    public byte readByte() {
        // Reads are limited only by the array bounds, not by mLength.
        return mBytes[mPosition++];
    }

    @Override
    public long readLong () throws IOException {
        final long aValue = ByteOrderUtil.readLong((ByteAccessor) ByteArrayAccessor.INSTANCE, mBytes,mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        // For example, after setBytes(b, 16, 32) the index is 16 and getPosition() is 0. One
        // readLong moves the index to 24, so getPosition() then gives 8.
        mPosition += 8;
        return aValue;
    }

    @Override
    public long readVLong () throws IOException {
        // The variable-length forms read fixed-width values: eight bytes here and four in
        // readVInt.
        return readLong();
    }

    @Override
    public int readInt () throws IOException {
        final int aValue = ByteOrderUtil.readInt((ByteAccessor) ByteArrayAccessor.INSTANCE, mBytes,mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 4;
        return aValue;
    }

    @Override
    public int readVInt() throws IOException {
        return readInt();
    }

    @Override
    public double readDouble () throws IOException {
        final double aValue = ByteOrderUtil.readDouble((ByteAccessor) ByteArrayAccessor.INSTANCE,mBytes, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 8;
        return aValue;
    }

    @Override
    public float readFloat () throws IOException {
        final float aValue = ByteOrderUtil.readFloat((ByteAccessor) ByteArrayAccessor.INSTANCE,mBytes, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 4;
        return aValue;
    }

    @Override
    public short readShort () throws IOException {
        final short aValue = ByteOrderUtil.readShort((ByteAccessor) ByteArrayAccessor.INSTANCE,mBytes, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 2;
        return aValue;
    }

    @Override
    public void setPosition(long thePosition) {
        // Adds the slice offset, so setPosition(4) on a slice starting at 16 moves the index to
        // 20.
        this.mPosition = (int)thePosition + mOffset;
    }

    @Override
    public long getPosition() {
        return mPosition - mOffset;
    }

    @Override
    public long length() {
        return mLength;
    }

    public void setBytes(byte[] theBytes, int theOffset, int theLength) {
        this.mPosition = theOffset;
        this.mBytes = theBytes;
        this.mOffset = theOffset;
        this.mLength = theLength;
    }
}
