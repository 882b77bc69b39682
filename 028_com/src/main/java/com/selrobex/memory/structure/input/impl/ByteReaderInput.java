/*
 * Adapts a ByteReader to the TapeElementInput interface, forwarding each read, position and length
 * call to it. A new instance has no reader until init supplies one and rewinds it to position 0;
 * dispose drops the reference and records the release. Most methods wrap a checked IOException
 * with rethrow, while read, readNative, getPosition and setPosition declare it instead.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;

import java.io.IOException;

import static com.selrobex.common.base.Disposables.markCreated;
import static com.selrobex.common.base.Disposables.markReleased;
import static com.selrobex.memory.util.Utilities.rethrow;

/**
 * <p>A {@link com.selrobex.memory.structure.input.TapeElementInput} impl based on {@link ByteReader}.</p>
 */
final class ByteReaderInput implements TapeElementInput, Disposable {
    private ByteReader mByteReader;
    /**
     * Only stored and reported by useBigEndian; the reads themselves are passed to the reader
     * unchanged.
     */
    private boolean mUseBigEndian;

    /**
     * Registers creation for disposal tracking; the instance cannot read until init is called.
     */
    ByteReaderInput() {
        markCreated(this);
    }

    @Override
    public long getElementLength() {
        try {
            return mByteReader.length();
        } catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    @Override
    public int read(byte[] theData, int offset, int length) throws IOException {
        return mByteReader.read(theData, offset, length);
    }

    @Override
    public int readNative(long address, int length) throws IOException {
        return mByteReader.readNative(address, length);
    }

    @Override
    public int readInt() {
        try {
            return mByteReader.readInt();
        } catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    @Override
    public byte readByte() {
        try {
            return mByteReader.readByte();
        } catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    @Override
    public long readLong() {
        try {
            return mByteReader.readLong();
        } catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    @Override
    public int readInt(long offset) {
        try {
            // The offset is relative to the current position, and the position is not restored
            // afterwards: at position 8, readInt(4) moves to 12 and reads from there.
            mByteReader.setPosition(mByteReader.getPosition() + offset);
            return mByteReader.readInt();
        } catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    @Override
    public byte readByte(long offset) {
        try {
            mByteReader.setPosition(mByteReader.getPosition() + offset);
            return mByteReader.readByte();
        } catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    @Override
    public long readLong(long offset) {
        try {
            mByteReader.setPosition(mByteReader.getPosition() + offset);
            return mByteReader.readLong();
        } catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    @Override
    public long readBuffer(long[] theBuffer, long offset, long length) {
        try {
            return mByteReader.readBuffer(theBuffer, offset, length);
        } catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    @Override
    public long readBuffer(char[] theBuffer, long offset, long length) {
        // Unlike the long[] overload, this call is not wrapped in a try block.
        return mByteReader.readBuffer(theBuffer, offset, length);
    }

    @Override
    public int readBuffer(byte[] theHeader, int length) {
        // Reads into theHeader starting at array offset 0.
        return readBuffer(theHeader, 0, length);
    }

    @Override
    public int readBuffer(byte[] theHeader, int offset, int length) {
        try {
            return mByteReader.read(theHeader, offset, length);
        } catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    @Override
    public long address() {
        // Always returns 0; no address is held by this input.
        return 0L;
    }

    @Override
    public long getPosition() throws IOException {
        return mByteReader.getPosition();
    }

    @Override
    public void setPosition(long thePosition) throws IOException {
        mByteReader.setPosition(thePosition);
    }

    @Override
    public void reset() {
        try {
            // Rewinds to the start; an IOException surfaces unchecked through rethrow.
            mByteReader.setPosition(0);
        } catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    @Override
    public boolean useBigEndian() {
        return mUseBigEndian;
    }

    @Override
    public <T extends TapeElementInput> T cloneInput(
        TapeElementInputFactory<T> theTapeElementInputFactory) {
        // Cloning is refused whatever factory is passed.
        throw new UnsupportedOperationException("unsupported");
    }

    void init(ByteReader theByteReader, boolean theUseBigEndian) {
        // Replaces any earlier reader, and the reset call rewinds the new one so reads start at
        // position 0.
        mByteReader = theByteReader;
        mUseBigEndian = theUseBigEndian;
        reset();
    }

    @Override
    public void dispose() {
        // Records the release and clears the reader, so any read after this throws a
        // NullPointerException until init runs again.
        markReleased(this);
        mByteReader = null;
    }
}
