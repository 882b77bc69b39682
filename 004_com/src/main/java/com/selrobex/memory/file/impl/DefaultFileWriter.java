package com.selrobex.memory.file.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.util.Utilities;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Buffered {@link FileWriter} of spill files. Numbers are written in the given byte order, variable
 * length numbers in groups of 7 bits, lowest first, and strings as their UTF-8 length (an int)
 * followed by the bytes. A file is filled from its start; a stream is appended to, and positions
 * then count from where it was when it was set (its writes go to its end, so the bytes are kept
 * buffered once the writer has moved its position, until they are flushed). An output may not grow
 * past the maximum spill file length.
 */
public final class DefaultFileWriter implements FileWriter<FileOutputStream> {
    private final boolean mUseBigEndian;
    private final long mMaxFileLength;
    private final int mBufferSize;

    private ByteBuffer mBuffer;
    private FileChannel mChannel;
    private AutoCloseable mOwner;
    /**
     * Whether writes go to the end of the output whatever its position (a stream).
     */
    private boolean mAppending;
    /**
     * Whether the position was moved in an appending output: its buffer is then kept until flushed.
     */
    private boolean mPositioned;
    /**
     * Position, from the start of this output, of the first byte of the buffer.
     */
    private long mBufferStart;
    /**
     * Bytes of the buffer that hold data; the buffer's position may be below it after a move back.
     */
    private int mBufferEnd;
    /**
     * Bytes written to the channel for this output.
     */
    private long mFlushedLength;

    public DefaultFileWriter(final int theBufferSize, final boolean theUseBigEndian, final long theMaxFileLength) {
        mBufferSize = Math.max(theBufferSize, 16);
        mUseBigEndian = theUseBigEndian;
        mMaxFileLength = theMaxFileLength;
    }

    @Override
    public void setOutput(final FileOutputStream theOutput) {
        close();
        mOwner = theOutput;
        mChannel = theOutput.getChannel();
        mAppending = true;
        start();
    }

    @Override
    public void setOutput(final File theFile) throws IOException {
        close();
        final RandomAccessFile aFile = new RandomAccessFile(theFile, "rw");
        aFile.setLength(0L);
        mOwner = aFile;
        mChannel = aFile.getChannel();
        mAppending = false;
        start();
    }

    private void start() {
        if (mBuffer == null) {
            mBuffer = ByteBuffer.allocate(mBufferSize).order(mUseBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        }
        mBuffer.clear();
        mBufferStart = 0L;
        mBufferEnd = 0;
        mFlushedLength = 0L;
        mPositioned = false;
    }

    @Override
    public boolean isActive() {
        return mChannel != null;
    }

    private void checkActive() throws IOException {
        if (mChannel == null) {
            throw new IOException("The writer has no output");
        }
    }

    /**
     * Make room for the given number of bytes at the buffer's position.
     */
    private void ensure(final int theBytes) throws IOException {
        checkActive();
        if (mBuffer.remaining() >= theBytes) {
            return;
        }
        if (mAppending && mPositioned) {
            // the bytes may still be rewritten: keep them all
            final int aPosition = mBuffer.position();
            markEnd();
            final ByteBuffer aBuffer = ByteBuffer.allocate(Math.max(mBuffer.capacity() * 2, aPosition + theBytes)).order(mBuffer.order());
            aBuffer.put(mBuffer.array(), 0, mBufferEnd);
            aBuffer.position(aPosition);
            mBuffer = aBuffer;
            return;
        }
        flushBuffer();
    }

    private void markEnd() {
        mBufferEnd = Math.max(mBufferEnd, mBuffer.position());
    }

    private void flushBuffer() throws IOException {
        markEnd();
        final long aPosition = mBufferStart + mBuffer.position();
        if (mBufferEnd == 0) {
            return;
        }
        final long aEnd = mBufferStart + mBufferEnd;
        if (mMaxFileLength > 0 && aEnd > mMaxFileLength) {
            throw new IOException(String.format("The spill file would grow to %d bytes, beyond its maximum of %d bytes", aEnd, mMaxFileLength));
        }
        final ByteBuffer aData = mBuffer.duplicate();
        aData.position(0).limit(mBufferEnd);
        if (mAppending) {
            if (mBufferStart != mFlushedLength) {
                throw new IOException("An appended output can't be written before its end");
            }
            while (aData.hasRemaining()) {
                mChannel.write(aData);
            }
        }
        else {
            long aWritePosition = mBufferStart;
            while (aData.hasRemaining()) {
                aWritePosition += mChannel.write(aData, aWritePosition);
            }
        }
        mFlushedLength = Math.max(mFlushedLength, aEnd);
        mBufferStart = mAppending ? aEnd : aPosition;
        mBufferEnd = 0;
        mBuffer.clear();
    }

    @Override
    public void flush() throws IOException {
        checkActive();
        flushBuffer();
        mPositioned = false;
    }

    @Override
    public void truncate(final long theLength) {
        try {
            checkActive();
            flushBuffer();
            mChannel.truncate(theLength);
            if (!mAppending) {
                mFlushedLength = Math.min(mFlushedLength, theLength);
                mBufferStart = Math.min(mBufferStart, theLength);
            }
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long getPosition() throws IOException {
        return mBufferStart + (mBuffer == null ? 0 : mBuffer.position());
    }

    @Override
    public void setPosition(final long thePosition) throws IOException {
        checkActive();
        markEnd();
        if (thePosition >= mBufferStart && thePosition <= mBufferStart + mBuffer.capacity()
                && (thePosition <= mBufferStart + mBufferEnd || mBufferStart + mBufferEnd >= mFlushedLength)) {
            if (thePosition > mBufferStart + mBufferEnd) {
                // a position past the data leaves zeros in between
                mBuffer.position(mBufferEnd);
                while (mBuffer.position() < thePosition - mBufferStart) {
                    mBuffer.put((byte) 0);
                }
                markEnd();
            }
            mBuffer.position((int) (thePosition - mBufferStart));
        }
        else {
            if (mAppending) {
                throw new IOException("An appended output can't be positioned at " + thePosition + ", it is written from " + mBufferStart);
            }
            flushBuffer();
            mBufferStart = thePosition;
        }
        mPositioned = true;
    }

    @Override
    public long length() throws IOException {
        if (mBuffer == null) {
            return 0L;
        }
        markEnd();
        return Math.max(mFlushedLength, mBufferStart + mBufferEnd);
    }

    /**
     * @return whether the output has grown past the maximum spill file length
     */
    @Override
    public boolean isOverflowed() {
        try {
            return mMaxFileLength > 0 && length() > mMaxFileLength;
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void writeByte(final byte theValue) throws IOException {
        ensure(1);
        mBuffer.put(theValue);
    }

    @Override
    public void writeShort(final short theValue) throws IOException {
        ensure(2);
        mBuffer.putShort(theValue);
    }

    @Override
    public void writeChar(final char theValue) throws IOException {
        ensure(2);
        mBuffer.putChar(theValue);
    }

    @Override
    public void writeInt(final int theValue) throws IOException {
        ensure(4);
        mBuffer.putInt(theValue);
    }

    @Override
    public void writeLong(final long theValue) throws IOException {
        ensure(8);
        mBuffer.putLong(theValue);
    }

    @Override
    public void writeFloat(final float theValue) throws IOException {
        ensure(4);
        mBuffer.putFloat(theValue);
    }

    @Override
    public void writeDouble(final double theValue) throws IOException {
        ensure(8);
        mBuffer.putDouble(theValue);
    }

    public void writeBoolean(final boolean theValue) throws IOException {
        writeByte(Utilities.toByte(theValue));
    }

    @Override
    public void writeVInt(final int theValue) throws IOException {
        int aValue = theValue;
        while ((aValue & ~0x7F) != 0) {
            writeByte((byte) ((aValue & 0x7F) | 0x80));
            aValue >>>= 7;
        }
        writeByte((byte) aValue);
    }

    @Override
    public void writeVLong(final long theValue) throws IOException {
        long aValue = theValue;
        while ((aValue & ~0x7FL) != 0L) {
            writeByte((byte) ((aValue & 0x7FL) | 0x80L));
            aValue >>>= 7;
        }
        writeByte((byte) aValue);
    }

    @Override
    public void writeString(final String theValue) throws IOException {
        final byte[] aBytes = theValue.getBytes(Charsets.UTF_8);
        writeInt(aBytes.length);
        write(aBytes);
    }

    @Override
    public void write(final byte[] theData) throws IOException {
        write(theData, 0, theData.length);
    }

    @Override
    public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
        int aOffset = theOffset;
        int aRemaining = theLength;
        while (aRemaining > 0) {
            ensure(1);
            final int aChunk = Math.min(aRemaining, mBuffer.remaining());
            mBuffer.put(theData, aOffset, aChunk);
            aOffset += aChunk;
            aRemaining -= aChunk;
        }
    }

    /**
     * @param theOffset offset in bytes of the first long to write
     * @param theLength number of bytes to write, whole longs
     */
    @Override
    public void writeBuffer(final long[] theData, final int theOffset, final int theLength) throws IOException {
        for (int i = theOffset >> 3; i < (theOffset + theLength) >> 3; i++) {
            writeLong(theData[i]);
        }
    }

    @Override
    public void writeByteReader(final ByteReader theReader) {
        try {
            writeByteReader(theReader, theReader.length() - theReader.getPosition());
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void writeByteReader(final ByteReader theReader, final long theLength) throws IOException {
        final byte[] aChunk = new byte[(int) Math.min(Math.min(mBufferSize, 64 * 1024), Math.max(theLength, 1))];
        long aRemaining = theLength;
        while (aRemaining > 0) {
            final int aRead = theReader.read(aChunk, 0, (int) Math.min(aChunk.length, aRemaining));
            if (aRead <= 0) {
                throw new java.io.EOFException("The reader ended " + aRemaining + " bytes early");
            }
            write(aChunk, 0, aRead);
            aRemaining -= aRead;
        }
    }

    @Override
    public void writeBlob(final MemoryAccessor theMemory, final int theOffset, final int theLength) {
        try {
            int aOffset = theOffset;
            int aRemaining = theLength;
            while (aRemaining > 0) {
                ensure(1);
                final int aChunk = Math.min(aRemaining, mBuffer.remaining());
                theMemory.copyToByteArray(aOffset, mBuffer.array(), mBuffer.arrayOffset() + mBuffer.position(), aChunk);
                mBuffer.position(mBuffer.position() + aChunk);
                aOffset += aChunk;
                aRemaining -= aChunk;
            }
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Flush and close the output; the writer can be given another one afterwards.
     */
    @Override
    public void close() {
        if (mChannel == null) {
            return;
        }
        final AutoCloseable aOwner = mOwner;
        try {
            flushBuffer();
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        finally {
            mChannel = null;
            mOwner = null;
            try {
                aOwner.close();
            }
            catch (Exception theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }
}
