/*
 * A DataOutput that writes into a ByteBuffer and swaps in a fresh buffer from a supplier function
 * when the current one cannot hold the next value. Fixed-size values first ask ensureCapacity for
 * their byte width, and byte arrays are split across as many buffers as needed. Once a buffer is
 * replaced it is no longer referenced here, and its bytes are not copied into the new one. Strings
 * of every kind are written as their raw encoded bytes, in UTF-8 unless another charset is given.
 */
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
 * An implementation of {@link java.io.DataOutput} working on a {@link java.nio.ByteBuffer}. It's intended use is writing binary
 * data using pooled buffers. When the current buffer runs out of space, a supplier is used to obtain a new buffer,
 * e.g. from an underlying buffer pool.
 *
 */
public final class ByteBufferDataOutput implements DataOutput {

    private static final int BUF_SIZE = 4096;

    /**
     * The buffer to use at the moment
     */
    private ByteBuffer mByteBuffer;

    /**
     * A supplier which can be used to obtain a new buffer, possibly of the given minimum size
     */
    private final Function<Integer, ByteBuffer> mNewBufferSupplier;

    public ByteBufferDataOutput(ByteBuffer theByteBuffer, Function<Integer, ByteBuffer> theBufferSupplier) {
        Preconditions.checkNotNull(theByteBuffer);
        Preconditions.checkNotNull(theBufferSupplier);
        mByteBuffer = theByteBuffer;
        mNewBufferSupplier = theBufferSupplier;
    }

    /**
     * Fetches a new buffer only when fewer than theMinRequiredSpace bytes remain. E.g. with 3
     * bytes left, writeInt asks for 4, so a new buffer is fetched; if that one also has fewer than
     * 4 bytes, an IOException is thrown. The unused bytes of the old buffer stay empty.
     */
    private ByteBuffer ensureCapacity(int theMinRequiredSpace) throws IOException {
        if (mByteBuffer.remaining() < theMinRequiredSpace) {
            mByteBuffer = mNewBufferSupplier.apply(theMinRequiredSpace);
            if(mByteBuffer.remaining() < theMinRequiredSpace){
                throw new IOException("new buffer still is too small", new BufferUnderflowException());
            }
        }
        return mByteBuffer;
    }

    /**
     * Returns the position the buffer is at.
     *
     * @throws IOException
     */
    public int position() throws IOException {
        // Counts within the current buffer only, not the total written across all buffers.
        return mByteBuffer.position();
    }

    @Override
    public void write(int i) throws IOException {
        writeByte(i);
    }

    @Override
    public void writeByte(int theByte) throws IOException {
        ensureCapacity(1);
        mByteBuffer.put((byte) theByte);
    }

    @Override
    public void write(byte[] theBytes) throws IOException {
        write(theBytes, 0, theBytes.length);
    }

    @Override
    public void write(byte[] theBytes, int theOffset, int theLength) throws IOException {

        // The test is strict less-than, so an array that exactly fills the remaining space goes
        // through the loop, which fetches a new buffer right after filling this one.
        if (theLength < mByteBuffer.remaining()) {
            mByteBuffer.put(theBytes, theOffset, theLength);
        }
        else {
            int aPos = theOffset;
            int aBytesLeft = theLength;
            while (aBytesLeft > 0) {

                int aNumBytesToWrite = Math.min(mByteBuffer.remaining(), aBytesLeft);

                mByteBuffer.put(theBytes, aPos, aNumBytesToWrite);

                // Asking for one byte swaps buffers exactly when the put has just filled the
                // current one. E.g. with 100 bytes left and 250 to write: 100 go here, a new
                // buffer is fetched, and if it holds 4096 bytes the other 150 fit with no third
                // buffer.
                ensureCapacity(1);

                aBytesLeft -= aNumBytesToWrite;
                aPos += aNumBytesToWrite;
            }
        }
    }

    @Override
    public void writeShort(int s) throws IOException {
        ensureCapacity(2);
        mByteBuffer.putShort((short) s);
    }

    @Override
    public void writeInt(int i) throws IOException {
        ensureCapacity(4);
        mByteBuffer.putInt(i);
    }

    @Override
    public void writeLong(long l) throws IOException {
        ensureCapacity(8);
        mByteBuffer.putLong(l);
    }

    @Override
    public void writeFloat(float f) throws IOException {
        ensureCapacity(4);
        mByteBuffer.putFloat(f);
    }

    @Override
    public void writeDouble(double d) throws IOException {
        ensureCapacity(8);
        mByteBuffer.putDouble(d);
    }

    @Override
    public void writeBoolean(boolean b) throws IOException {
        ensureCapacity(1);
        // A boolean takes one byte: 1 for true, 0 for false.
        mByteBuffer.put(b ? (byte) 1 : (byte) 0);
    }

    @Override
    public void writeChar(int c) throws IOException {
        ensureCapacity(4);
        mByteBuffer.putChar((char) c);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        // Like writeChars and writeUTF, this hands the string to writeString, so all three write
        // UTF-8 bytes.
        writeString(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        writeString(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        writeString(s);
    }

    public void writeString(CharSequence theCharSequence) throws IOException {
        writeString(theCharSequence, Charsets.UTF_8);
    }

    public void writeString(CharSequence theCharSequence, Charset theCharset) throws IOException {
        // Only the encoded bytes are written, with no length or terminator, so a reader must learn
        // the length some other way.
        write(theCharSequence.toString().getBytes(theCharset));
    }
}
