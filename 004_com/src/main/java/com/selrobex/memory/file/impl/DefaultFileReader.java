package com.selrobex.memory.file.impl;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.util.Utilities;
import com.google.common.base.Charsets;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Buffered {@link FileReader} of spill files, the counterpart of {@link DefaultFileWriter}: numbers in
 * the given byte order, variable length numbers in groups of 7 bits, lowest first, strings as their
 * UTF-8 length (an int) followed by the bytes. Positions are offsets in the file.
 */
public final class DefaultFileReader implements FileReader<FileInputStream> {
    private final boolean mUseBigEndian;
    private final int mBufferSize;

    private ByteBuffer mBuffer;
    private FileChannel mChannel;
    private FileInputStream mStream;
    /**
     * Offset in the file of the first byte of the buffer.
     */
    private long mBufferStart;

    public DefaultFileReader(final int theBufferSize, final boolean theUseBigEndian) {
        mBufferSize = Math.max(theBufferSize, 16);
        mUseBigEndian = theUseBigEndian;
    }

    @Override
    public void setInput(final FileInputStream theInput) throws FileNotFoundException {
        close();
        mStream = theInput;
        mChannel = theInput.getChannel();
        if (mBuffer == null) {
            mBuffer = ByteBuffer.allocate(mBufferSize).order(mUseBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        }
        long aStart;
        try {
            aStart = mChannel.position();
        }
        catch (IOException theE) {
            aStart = 0L;
        }
        mBufferStart = aStart;
        mBuffer.clear().limit(0);
    }

    @Override
    public void setInput(final File theFile) throws FileNotFoundException {
        setInput(new FileInputStream(theFile));
    }

    @Override
    public boolean isActive() {
        return mChannel != null;
    }

    private void checkActive() throws IOException {
        if (mChannel == null) {
            throw new IOException("The reader has no input");
        }
    }

    /**
     * Fill the buffer so that it holds at least the given number of bytes from the position, or as
     * many as the file has.
     *
     * @return whether it holds them
     */
    private boolean fill(final int theBytes) throws IOException {
        checkActive();
        if (mBuffer.remaining() >= theBytes) {
            return true;
        }
        mBufferStart += mBuffer.position();
        mBuffer.compact();
        while (mBuffer.position() < theBytes && mBuffer.hasRemaining()) {
            final int aRead = mChannel.read(mBuffer, mBufferStart + mBuffer.position());
            if (aRead < 0) {
                break;
            }
        }
        mBuffer.flip();
        return mBuffer.remaining() >= theBytes;
    }

    private void require(final int theBytes) throws IOException {
        if (!fill(theBytes)) {
            throw new EOFException("End of file at " + getPosition());
        }
    }

    @Override
    public boolean checkAvailable(final int theBytes) {
        try {
            return mChannel != null && (mBuffer.remaining() >= theBytes || getPosition() + theBytes <= mChannel.size());
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long length() throws IOException {
        checkActive();
        return mChannel.size();
    }

    @Override
    public long getPosition() {
        return mBuffer == null ? mBufferStart : mBufferStart + mBuffer.position();
    }

    @Override
    public void setPosition(final long thePosition) throws IOException {
        if (mChannel == null) {
            // no input yet (nothing spilled): there is nothing to read, only the position to keep; e.g. an iterator
            // over an empty spill file rewinds it
            mBufferStart = thePosition;
            if (mBuffer != null) {
                mBuffer.clear().limit(0);
            }
            return;
        }
        if (thePosition >= mBufferStart && thePosition <= mBufferStart + mBuffer.limit()) {
            mBuffer.position((int) (thePosition - mBufferStart));
        }
        else {
            mBufferStart = thePosition;
            mBuffer.clear().limit(0);
        }
    }

    @Override
    public void moveForward(final long theBytes) {
        try {
            setPosition(getPosition() + theBytes);
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void resetPosition() {
        try {
            setPosition(0L);
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public byte readByte() throws IOException {
        require(1);
        return mBuffer.get();
    }

    public boolean readBoolean() throws IOException {
        return Utilities.toBoolean(readByte());
    }

    @Override
    public short readShort() throws IOException {
        require(2);
        return mBuffer.getShort();
    }

    public char readChar() throws IOException {
        require(2);
        return mBuffer.getChar();
    }

    @Override
    public int readInt() throws IOException {
        require(4);
        return mBuffer.getInt();
    }

    @Override
    public long readLong() throws IOException {
        require(8);
        return mBuffer.getLong();
    }

    @Override
    public float readFloat() throws IOException {
        require(4);
        return mBuffer.getFloat();
    }

    @Override
    public double readDouble() throws IOException {
        require(8);
        return mBuffer.getDouble();
    }

    @Override
    public int readVInt() throws IOException {
        int aValue = 0;
        for (int aShift = 0; ; aShift += 7) {
            final byte aByte = readByte();
            aValue |= (aByte & 0x7F) << aShift;
            if ((aByte & 0x80) == 0) {
                return aValue;
            }
        }
    }

    @Override
    public long readVLong() throws IOException {
        long aValue = 0L;
        for (int aShift = 0; ; aShift += 7) {
            final byte aByte = readByte();
            aValue |= (aByte & 0x7FL) << aShift;
            if ((aByte & 0x80) == 0) {
                return aValue;
            }
        }
    }

    @Override
    public String readString() throws IOException {
        final byte[] aBytes = new byte[readInt()];
        if (read(aBytes, 0, aBytes.length) < aBytes.length) {
            throw new EOFException("End of file in a string at " + getPosition());
        }
        return new String(aBytes, Charsets.UTF_8);
    }

    @Override
    public int readNextInt() {
        try {
            return readInt();
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long readNextLong() {
        try {
            return readLong();
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public int read(final byte[] theData) throws IOException {
        return read(theData, 0, theData.length);
    }

    /**
     * @return the number of bytes read, fewer than asked at the end of the file
     */
    @Override
    public int read(final byte[] theData, final int theOffset, final int theLength) throws IOException {
        int aRead = 0;
        while (aRead < theLength && fill(1)) {
            final int aChunk = Math.min(theLength - aRead, mBuffer.remaining());
            mBuffer.get(theData, theOffset + aRead, aChunk);
            aRead += aChunk;
        }
        return aRead;
    }

    /**
     * Read bytes to native memory at the given address.
     */
    @Override
    public int readNative(final long theAddress, final int theLength) throws IOException {
        int aRead = 0;
        while (aRead < theLength && fill(1)) {
            final int aChunk = Math.min(theLength - aRead, mBuffer.remaining());
            SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(mBuffer.array(), mBuffer.arrayOffset() + mBuffer.position(), theAddress + aRead, aChunk);
            mBuffer.position(mBuffer.position() + aChunk);
            aRead += aChunk;
        }
        return aRead;
    }

    @Override
    public int readBlob(final MemoryAccessor theData, final int theStartIndex, final int theMaxSize) {
        try {
            int aRead = 0;
            while (aRead < theMaxSize && fill(1)) {
                final int aChunk = Math.min(theMaxSize - aRead, mBuffer.remaining());
                theData.copyFromByteArray(mBuffer.array(), mBuffer.arrayOffset() + mBuffer.position(), theStartIndex + aRead, aChunk);
                mBuffer.position(mBuffer.position() + aChunk);
                aRead += aChunk;
            }
            return aRead;
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * @param theOffset offset in bytes in the buffer's longs
     * @param theLength number of bytes to read
     */
    @Override
    public long readLongBuffer(final long[] theBuffer, final long theOffset, final long theLength) {
        return readBuffer(theBuffer, theOffset, theLength);
    }

    /**
     * @param theOffset offset in bytes in the buffer's chars
     * @param theLength number of bytes to read
     */
    @Override
    public long readCharBuffer(final char[] theBuffer, final long theOffset, final long theLength) {
        return readBuffer(theBuffer, theOffset, theLength);
    }

    /**
     * Read bytes into the longs of the buffer, in the platform's byte order as memory holds them.
     *
     * @param theOffset offset in bytes in the buffer
     * @param theLength number of bytes to read
     */
    public long readBuffer(final long[] theBuffer, final long theOffset, final long theLength) {
        final boolean aBigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
        for (long i = 0; i < theLength; i++) {
            final long aByteIndex = theOffset + i;
            final int aIndex = (int) (aByteIndex >> 3);
            final int aShift = (int) (aBigEndian ? 7 - (aByteIndex & 7) : (aByteIndex & 7)) * 8;
            theBuffer[aIndex] = (theBuffer[aIndex] & ~(0xFFL << aShift)) | ((nextByte() & 0xFFL) << aShift);
        }
        return theLength;
    }

    /**
     * Read bytes into the chars of the buffer, in the platform's byte order as memory holds them.
     *
     * @param theOffset offset in bytes in the buffer
     * @param theLength number of bytes to read
     */
    public long readBuffer(final char[] theBuffer, final long theOffset, final long theLength) {
        final boolean aBigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
        for (long i = 0; i < theLength; i++) {
            final long aByteIndex = theOffset + i;
            final int aIndex = (int) (aByteIndex >> 1);
            final int aShift = (int) (aBigEndian ? 1 - (aByteIndex & 1) : (aByteIndex & 1)) * 8;
            theBuffer[aIndex] = (char) ((theBuffer[aIndex] & ~(0xFF << aShift)) | ((nextByte() & 0xFF) << aShift));
        }
        return theLength;
    }

    private byte nextByte() {
        try {
            return readByte();
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void close() {
        if (mStream == null) {
            return;
        }
        final FileInputStream aStream = mStream;
        mStream = null;
        mChannel = null;
        try {
            aStream.close();
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }
}
