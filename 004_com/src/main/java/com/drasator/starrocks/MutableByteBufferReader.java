/*
 * Adapts a reusable ByteBuffer to the ByteReader interface. setSource swaps in a buffer, offset
 * and length, and every read then advances the buffer's own position in the buffer's byte order.
 * Positions are absolute within the buffer, not relative to the offset, so after setSource(buf,
 * 10, 20) getPosition() returns 10. The variable-length reads use the fixed four- and eight-byte
 * getters.
 */
package com.drasator.starrocks;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class MutableByteBufferReader implements ByteReader {

    private int mLength;
    private ByteBuffer mByteBuffer;

    @Override
    public long length() throws IOException {
        // Reports the length given to setSource, while reads are bounded by the buffer's limit
        // rather than by this value.
        return mLength;
    }

    @Override
    public long getPosition() throws IOException {
        return mByteBuffer.position();
    }

    @Override
    public void setPosition(final long thePosition) throws IOException {
        mByteBuffer.position((int)thePosition);
    }

    public int read(byte[] theData) throws IOException {
        // ByteBuffer.get(byte[]) either fills the whole array or throws BufferUnderflowException,
        // so the returned count is always the array length.
        mByteBuffer.get(theData);
        return theData.length;
    }

    @Override
    public byte readByte() throws IOException {
        return mByteBuffer.get();
    }

    @Override
    public int readInt() throws IOException {
        return mByteBuffer.getInt();
    }

    @Override
    public int readVInt() throws IOException {
        return mByteBuffer.getInt();
    }

    @Override
    public long readLong() throws IOException {
        return mByteBuffer.getLong();
    }

    @Override
    public long readVLong() throws IOException {
        return mByteBuffer.getLong();
    }

    @Override
    public double readDouble() throws IOException {
        return mByteBuffer.getDouble();
    }

    @Override
    public float readFloat() throws IOException {
        return mByteBuffer.getFloat();
    }

    @Override
    public short readShort() throws IOException {
        return mByteBuffer.getShort();
    }

    @Override
    public String readString() throws IOException {
        throw new IllegalStateException("");
    }

    /**
     * Points this reader at the given buffer, positioned at the given offset.
     */
    public void setSource(final ByteBuffer theByteBuffer, final int theOffset, final int theLength) {
        this.mByteBuffer = theByteBuffer;
        this.mLength = theLength;
        theByteBuffer.position(theOffset);
    }
}
