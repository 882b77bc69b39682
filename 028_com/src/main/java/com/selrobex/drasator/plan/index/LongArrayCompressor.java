/*
 * Encodes fixed-length long arrays as variable-length longs and decodes them back. The
 * two-argument methods write each element as is, while the three-argument methods write
 * element-wise differences from a previous array. Decoding a difference record therefore needs the
 * same previous array that was used to encode it.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.google.common.primitives.Longs;

import java.io.IOException;

final class LongArrayCompressor extends AbstractDataCompressor<long[]> implements SortedDataCompressor<long[]> {

    /**
     * Element count of every decoded array; encoding loops over the input's length instead, so
     * inputs are expected to have exactly this many elements.
     */
    private final int mSize;

    public LongArrayCompressor(int theSize) {
        mSize = theSize;
    }

    @Override
    protected void compressTo(ByteWriter writer, long[] theCurrent) throws IOException {
        for (long aLong : theCurrent) {
            writer.writeVLong(aLong);
        }
    }

    @Override
    protected void compressTo(ByteWriter writer, long[] thePrevious, long[] theCurrent) throws IOException {
        for (int i = 0; i < thePrevious.length; i++) {
            // Example: previous {5, 9} and current {7, 9} write 2 and 0, so neighbouring arrays in
            // a sorted run give small values.
            writer.writeVLong(theCurrent[i] - thePrevious[i]);
        }
    }

    @Override
    protected long[] decompressFrom(ByteReader reader) throws IOException {
        long[] array = new long[mSize];

        for (int i = 0; i < mSize; i++) {
            array[i] = reader.readVLong();
        }

        return array;
    }

    @Override
    protected long[] decompressFrom(ByteReader reader, long[] thePrevious) throws IOException {
        long[] array = new long[mSize];

        for (int i = 0; i < thePrevious.length; i++) {
            // Adds each stored difference back onto the previous array, reversing the encoding
            // above element by element.
            array[i] = thePrevious[i] + reader.readVLong();
        }

        return array;
    }

    @Override
    protected long[][] array(int theSize) {
        // Every row is allocated already sized to mSize, unlike an array of null slots.
        return new long[theSize][mSize];
    }

    @Override
    public int uncompressedSize() {
        // For example, an mSize of 3 gives 24 bytes, at eight bytes per long.
        return mSize * Longs.BYTES;
    }

    @Override
    public int compressedMinSize() {
        // Lower bound of one byte per element.
        return mSize;
    }

    @Override
    public int compressedMaxSize() {
        return uncompressedSize();
    }
}
