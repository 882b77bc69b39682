package com.selrobex.tx.api.logging.impl;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * <p>
 * DataOutput implementation which wraps a buffer and writes to it. Handling buffers which are too small to handle all data is left
 * to a user provided supplier.
 * </p>
 */
public final class ByteBufferDataOutput implements DataOutput {

    /**
     * default buffer size to use
     */
    private static final int BUF_SIZE = 4096;


    private ByteBuffer mByteBuffer;

    private final Function<Integer, ByteBuffer> mNewBufferSupplier;

    /**
     * Creates a new ByteBufferDataOutput.
     *
     * @param theByteBuffer        the buffer to write to
     * @param theBufferSupplier a provider for new buffers. input is the required size.
     */
    public ByteBufferDataOutput(final ByteBuffer theByteBuffer, final Function<Integer, ByteBuffer> theBufferSupplier) {
        Preconditions.checkNotNull(theByteBuffer);
        Preconditions.checkNotNull(theBufferSupplier);
        mByteBuffer = theByteBuffer;
        mNewBufferSupplier = theBufferSupplier;
    }

    private ByteBuffer ensureCapacity(int theMinRequiredSpace) throws IOException {
        if (mByteBuffer.remaining() < theMinRequiredSpace) {
            mByteBuffer = mNewBufferSupplier.apply(theMinRequiredSpace);
            if (mByteBuffer.remaining() < theMinRequiredSpace) {
                throw new IOException("new buffer still is too small", new BufferUnderflowException());
            }
        }
        return mByteBuffer;
    }

    public int position() throws IOException {
        return mByteBuffer.position();
    }

    @Override
    public void write(int i) throws IOException {
        writeByte(i);
    }

    @Override
    public void writeByte(int theByte) throws IOException {
        ensureCapacity(1).put((byte) theByte);
    }

    @Override
    public void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
        if (theLength < mByteBuffer.remaining()) {
            mByteBuffer.put(theBytes, theOffset, theLength);
        } else {
            int aPos = theOffset;
            int aBytesLeft = theLength;
            while (aBytesLeft > 0) {
                int aNumBytesToWrite = Math.min(mByteBuffer.remaining(), aBytesLeft);
                mByteBuffer.put(theBytes, aPos, aNumBytesToWrite);
                ensureCapacity(1);
                aBytesLeft -= aNumBytesToWrite;
                aPos += aNumBytesToWrite;
            }
        }
    }

    @Override
    public void writeShort(final int i) throws IOException {
        ensureCapacity(2).putShort((short) i);
    }

    @Override
    public void writeInt(final int i) throws IOException {
        ensureCapacity(4).putInt(i);
    }

    @Override
    public void writeLong(final long l) throws IOException {
        ensureCapacity(8).putLong(l);
    }

    @Override
    public void writeFloat(final float v) throws IOException {
        ensureCapacity(4).putFloat(v);
    }

    @Override
    public void writeDouble(final double v) throws IOException {
        ensureCapacity(8).putDouble(v);
    }

    @Override
    public void writeBoolean(final boolean b) throws IOException {
        final ByteBuffer aByteBuffer = ensureCapacity(1);
        aByteBuffer.put((byte) (b ? 1 : 0));
    }

    @Override
    public void writeChar(final int c) throws IOException {
        ensureCapacity(4).putChar((char) c);

    }

    @Override
    public void writeBytes(final String s) throws IOException {
        writeString(s);
    }

    @Override
    public void writeChars(final String s) throws IOException {
        writeString(s);
    }

    @Override
    public void writeUTF(final String s) throws IOException {
        writeString(s);
    }

    /**
     * Writes given CharSequence to the ByteBuffer using UTF-8 encoding.
     *
     * @param theCharSequence the sequence to serialize
     * @throws IOException if a newly supplied buffer is still too small
     */
    public void writeString(final CharSequence theCharSequence) throws IOException {
        writeString(theCharSequence, Charsets.UTF_8);
    }

    /**
     * Writes given CharSequence to the ByteBuffer using the given encoding.
     *
     * @param theCharSequence the sequence to serialize
     * @param theCharset      the charset to use
     * @throws IOException if a newly supplied buffer is still too small
     */
    public void writeString(final CharSequence theCharSequence, final Charset theCharset) throws IOException {
        write(theCharSequence.toString().getBytes(theCharset));
    }
}
