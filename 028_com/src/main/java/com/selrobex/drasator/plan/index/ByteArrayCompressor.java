/*
 * Stores fixed-length byte arrays compactly in sorted runs. The first array of a run is written
 * raw, and each later one as the byte-by-byte difference from the one before it. Decompression
 * reads mSize bytes and adds the previous array back. Every array is assumed to be exactly mSize
 * long.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

/**
 * <p>A compressor for byte arrays</p>
 *
 */
public class ByteArrayCompressor extends AbstractDataCompressor<byte[]> implements SortedDataCompressor<byte[]> {

    /**
     * The fixed length of every array; each read uses it to know how many bytes to take.
     */
    private final int mSize;

    public ByteArrayCompressor(final int theSize) {
        mSize = theSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void compressTo(final ByteWriter writer, final byte[] theCurrent) throws IOException {
        writer.write(theCurrent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void compressTo(final ByteWriter writer, final byte[] thePrevious, final byte[] theCurrent) throws IOException {
        for (int i = 0; i < thePrevious.length; i++) {
            // Differences wrap modulo 256. With previous {5, 100} and current {7, -100}, the bytes
            // written are {2, 56}, since (byte) -200 is 56.
            writer.writeByte((byte) (theCurrent[i] - thePrevious[i]));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] decompressFrom(final ByteReader reader) throws IOException {
        byte[] array = new byte[mSize];
        reader.read(array);
        return array;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] decompressFrom(final ByteReader reader, final byte[] thePrevious) throws IOException {
        byte[] array = new byte[mSize];
        reader.read(array);

        for (int i = 0; i < thePrevious.length; i++) {
            // Undoes the delta with the same wrapping: 2 + 5 = 7, and 56 + 100 = 156, which (byte)
            // wraps back to -100.
            array[i] += thePrevious[i];
        }
        return array;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[][] array(final int theSize) {
        // Allocates theSize arrays, each already mSize bytes long.
        return new byte[theSize][mSize];
    }
}
