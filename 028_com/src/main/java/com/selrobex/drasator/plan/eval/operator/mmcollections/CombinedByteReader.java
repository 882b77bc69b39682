/*
 * Presents a source ByteReader followed by a fixed-size memory buffer as one continuous stream.
 * Positions below the source length are served by the source; the rest are served by the buffer at
 * offset position minus source length. The logical position lives in mPosition, and reads that
 * stay inside the source also advance the source's own position, which is expected to match it.
 * setSourceByteReader must be called before any read or length query, because all of them consult
 * the source.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;

import java.io.IOException;

public final class CombinedByteReader implements ByteReader {

    /**
     * Logical position over the combined stream, from 0 up to the source length plus mBufferSize.
     */
    private long mPosition;

    private final int mBufferSize;

    private ByteReader mSourceByteReader;

    private final MemoryAccessor mBufferAccessor;

    /**
     * @param theBufferAccessor the buffer accessor
     * @param theBufferSize the buffer size
     */
    CombinedByteReader(final MemoryAccessor theBufferAccessor, final int theBufferSize) {
        mBufferSize = theBufferSize;
        mBufferAccessor = theBufferAccessor;
    }

    @Override
    public long length() throws IOException {
        // The buffer's whole size counts toward the length, whether or not it holds written data.
        return mSourceByteReader.length() + mBufferSize;
    }

    @Override
    public long getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(final long thePosition) throws IOException {
        // The source is repositioned only when the target lies inside it; for positions in the
        // buffer, mPosition alone records where the next read starts.
        mPosition = thePosition;
        if (thePosition < mSourceByteReader.length()) {
            mSourceByteReader.setPosition(thePosition);
        }
    }

    @Override
    public int read(final byte[] theData) throws IOException {
        return read(theData, 0, theData.length);
    }

    @Override
    public int read(final byte[] theData, final int offset, final int length) throws IOException {
        // Example of a split read: with source length 10, position 8 and length 5, two bytes come
        // from the source and the position becomes 10. The other three are copied from buffer
        // offset 0 into theData at offset + 2, the position ends at 13 and 5 is returned.
        if (mPosition + length <= mSourceByteReader.length()) {
            // When the whole range lies in the source, the source's own count is returned and
            // added to the position.
            int aReadBytes = mSourceByteReader.read(theData, offset, length);
            mPosition += aReadBytes;
            return aReadBytes;
        }

        final int aReadBytes;

        if (mPosition < mSourceByteReader.length()) {
            aReadBytes = (int) (mSourceByteReader.length() - mPosition);
            mSourceByteReader.read(theData, offset, aReadBytes);
            mPosition += aReadBytes;
        } else {
            aReadBytes = 0;
        }

        mBufferAccessor.copyToByteArray(mPosition - mSourceByteReader.length(), theData, offset + aReadBytes, length - aReadBytes);
        mPosition += length - aReadBytes;

        // A split read reports the full requested length, not the count the source returned for
        // its part.
        return length;
    }

    @Override
    public int readNative(final long address, final int length) throws IOException {
        // Same split as the byte-array read; the buffer part is copied to native memory at address
        // plus the bytes taken from the source.
        if (mPosition + length <= mSourceByteReader.length()) {
            final int aReadBytes = mSourceByteReader.readNative(address, length);
            mPosition += aReadBytes;
            return aReadBytes;
        }

        final int aReadBytes;

        if (mPosition < mSourceByteReader.length()) {
            aReadBytes = (int) (mSourceByteReader.length() - mPosition);
            mSourceByteReader.readNative(address, aReadBytes);
            mPosition += aReadBytes;
        } else {
            aReadBytes = 0;
        }

        mBufferAccessor.copyToNativeMemory(mPosition - mSourceByteReader.length(), address + aReadBytes, length - aReadBytes);
        mPosition += length - aReadBytes;

        return length;
    }

    @Override
    public long readBuffer(final long[] theBuffer, final long theOffset, final long theLength) {
        try {
            if (mPosition + theLength <= mSourceByteReader.length()) {
                final long aReadBytes = mSourceByteReader.readBuffer(theBuffer, theOffset, theLength);
                mPosition += aReadBytes;
                return aReadBytes;
            }

            final int aReadBytes;

            if (mPosition < mSourceByteReader.length()) {
                aReadBytes = (int) (mSourceByteReader.length() - mPosition);
                mSourceByteReader.readBuffer(theBuffer, theOffset, aReadBytes);
                mPosition += aReadBytes;
            } else {
                aReadBytes = 0;
            }

            mBufferAccessor.copyToLongArray(theBuffer, mPosition - mSourceByteReader.length(), theOffset + aReadBytes, theLength - aReadBytes);
            mPosition += theLength - aReadBytes;

            return theLength;
        } catch (IOException theE) {
            throw new UnsupportedOperationException(theE);
        }
    }

    @Override
    public long readBuffer(final char[] theBuffer, final long theOffset, final long theLength) {
        try {
            if (mPosition + theLength <= mSourceByteReader.length()) {
                final long aReadBytes = mSourceByteReader.readBuffer(theBuffer, theOffset, theLength);
                mPosition += aReadBytes;
                return aReadBytes;
            }

            final int aReadBytes;

            if (mPosition < mSourceByteReader.length()) {
                aReadBytes = (int) (mSourceByteReader.length() - mPosition);
                mSourceByteReader.readBuffer(theBuffer, theOffset, aReadBytes);
                mPosition += aReadBytes;
            } else {
                aReadBytes = 0;
            }

            mBufferAccessor.copyToCharArray(theBuffer, mPosition - mSourceByteReader.length(), theOffset + aReadBytes, theLength - aReadBytes);
            mPosition += theLength - aReadBytes;

            return theLength;
        } catch (IOException theE) {
            throw new UnsupportedOperationException(theE);
        }
    }

    @Override
    public byte readByte() throws IOException {
        try {
            if (mPosition < mSourceByteReader.length()) {
                return mSourceByteReader.readByte();
            } else {
                return mBufferAccessor.getByte((int) (mPosition - mSourceByteReader.length()));
            }
        } finally {
            // The finally block advances the position even when the read throws.
            mPosition += 1;
        }
    }

    @Override
    public int readInt() throws IOException {
        try {
            // A value that lies wholly within the source is read from it; otherwise the buffer is
            // read at offset mPosition minus the source length. readLong, readDouble, readFloat
            // and readShort use the same test with their own widths.
            if (mPosition + 4 <= mSourceByteReader.length()) {
                return mSourceByteReader.readInt();
            } else {
                return mBufferAccessor.getInt(mPosition - mSourceByteReader.length());
            }
        } finally {
            mPosition += 4;
        }
    }

    @Override
    public int readVInt() throws IOException {
        // Reads a fixed four-byte int with no variable-length decoding; readVLong likewise reads a
        // fixed eight-byte long.
        return readInt();
    }

    @Override
    public long readLong() throws IOException {
        try {
            if (mPosition + 8 <= mSourceByteReader.length()) {
                return mSourceByteReader.readLong();
            } else {
                return mBufferAccessor.getLong(mPosition - mSourceByteReader.length());
            }
        } finally {
            mPosition += 8;
        }
    }

    @Override
    public long readVLong() throws IOException {
        return readLong();
    }

    @Override
    public double readDouble() throws IOException {
        try {
            if (mPosition + 8 <= mSourceByteReader.length()) {
                return mSourceByteReader.readDouble();
            } else {
                return mBufferAccessor.getDouble(mPosition - mSourceByteReader.length());
            }
        } finally {
            mPosition += 8;
        }
    }

    @Override
    public float readFloat() throws IOException {
        try {
            if (mPosition + 4 <= mSourceByteReader.length()) {
                return mSourceByteReader.readFloat();
            } else {
                return mBufferAccessor.getFloat(mPosition - mSourceByteReader.length());
            }
        } finally {
            mPosition += 4;
        }
    }

    @Override
    public short readShort() throws IOException {
        try {
            if (mPosition + 2 <= mSourceByteReader.length()) {
                return mSourceByteReader.readShort();
            } else {
                return mBufferAccessor.getShort(mPosition - mSourceByteReader.length());
            }
        } finally {
            mPosition += 2;
        }
    }

    @Override
    public String readString() {
        // Strings cannot be read through this reader.
        throw new UnsupportedOperationException();
    }

    /**
     * @param theReader the input byte reader
     */
    void setSourceByteReader(final ByteReader theReader) {
        // mPosition is not reset here, so the old position carries over to the new source until
        // setPosition is called.
        mSourceByteReader = theReader;
    }
}
