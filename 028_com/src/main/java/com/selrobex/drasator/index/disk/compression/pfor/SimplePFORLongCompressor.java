/*
 * Packs a stream of longs into self-describing blocks of at most 1024 values and unpacks them,
 * either one block at a time into a ByteWriter or lazily through an iterator. compress gathers one
 * block into the 'In' arrays, separating values that fit in an int from outliers that don't. It
 * then sizes both encodings and writes the smaller one: a frame-of-reference block (flag 0, int
 * and outlier counts, position/long pairs, then 4 byte ints) or a dense block (flag 1, length,
 * every value as a long in original order). uncompressLazy, uncompress and the iterator all decode
 * through the shared 'Out' arrays.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.LongIterator;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Variant of P4Delta. It is based on two different representations for blocks of data:
 * <ul>
 * <li>dense blocks: every number is written as a plain 8 byte long, outliers included, in their original order.
 * <li>frame-of-reference blocks: small numbers are written as fixed 4 byte integers. Outliers are tracked with an extra
 * index that points to their position in the block, and one extra long to store their exact value.
 * </ul>
 */
public class SimplePFORLongCompressor implements BlockBasedLongArrayCompressor {

    /**
     * The max number of elements per block
     */
    static final int INITIAL_BLOCK_SIZE = 1024;

    /**
     * Less than this we won't compress
     */
    static final int MIN_BLOCK_SIZE = 256;

    /**
     * Scratch space for the block being compressed: int-sized values in arrival order, and for
     * each outlier its position in the block and its full value. Each array is sized for the
     * largest block.
     */
    final int[] in = new int[INITIAL_BLOCK_SIZE];
    final short[] largeNumIndexesIn = new short[INITIAL_BLOCK_SIZE];
    final long[] largeNumbersIn = new long[INITIAL_BLOCK_SIZE];

    /**
     * Outliers of the block being decoded. uncompressLazy and every iterator from
     * getUncompressedDataIterator overwrite these arrays, so only one decode at a time may run on
     * an instance.
     */
    final short[] largeNumIndexesOut = new short[INITIAL_BLOCK_SIZE];
    final long[] largeNumbersOut = new long[INITIAL_BLOCK_SIZE];

    @Override
    public int getMaxBlockSize() {
        return INITIAL_BLOCK_SIZE;
    }

    @Override
    public int getMinBlockSize() {
        return MIN_BLOCK_SIZE;
    }

    @Override
    public int compress(LongIterator data, int maxSize, ByteWriter dest) throws IOException {

        int bytesWritten = 0;
        int numCompressed = 0;
        while (data.hasNext()) {
            int blockSize = INITIAL_BLOCK_SIZE;
            int leftSpace = maxSize - bytesWritten;
            // The dense form is the worst case, 3 header bytes plus 8 per value (8195 for 1024
            // values), and the smaller form is always the one written, so this bound covers both.
            // With less room the block shrinks to a multiple of 256 whose bound fits: 5000 bytes
            // left gives 5000 / 2051 = 2, so 512 values. Below 2051 bytes it returns before
            // reading anything more from data.
            if (leftSpace < blockSize * Long.BYTES + 3) {
                // use less than INITIAL_BLOCK_SIZE elements then
                blockSize = (leftSpace / (MIN_BLOCK_SIZE * Long.BYTES + 3)) * MIN_BLOCK_SIZE;
                if (blockSize <= 0) {
                    return numCompressed;
                }
            }

            // All three counters stay at or below 1024, so a short holds each of them, and every
            // stored position fits the short written to the stream.
            short len = 0, smallIndex = 0, largeIndex = 0;
            while (data.hasNext() && len < blockSize) {
                long next = data.next();
                // Values outside the int range are outliers kept as full longs. Every other
                // value goes to the int array and is cast to int.
                if (next != (int) next) {
                    largeNumIndexesIn[largeIndex] = len;
                    largeNumbersIn[largeIndex++] = next;
                } else
                    in[smallIndex++] = (int) next;
                len++;
            }

            if (len == 0)
                break;

            // FOR costs 5 bytes plus 4 per int and 10 per outlier; dense costs 3 bytes plus 8 per
            // value. The difference, 2 + 2*large - 4*small, means FOR wins when large < 2*small -
            // 1. For 1024 values with 100 outliers: 5 + 924*4 + 100*10 = 4701 bytes against 8195.
            int forSize = 1 // for the identifier
                + Short.BYTES * 2 + smallIndex * Integer.BYTES + largeIndex * (Long.BYTES + Short.BYTES);

            int simpleSize = 1 // for the identifier
                + Short.BYTES + len * Long.BYTES;

            if (forSize < simpleSize) {
                // write the counts, then the large numbers with their indexes, then the small ones
                dest.writeByte((byte) 0);
                dest.writeShort(smallIndex);
                dest.writeShort(largeIndex);

                // Outliers come before the ints, so the decoder knows every outlier position
                // before it reads the first int.
                if (largeIndex > 0)
                    writeLargeNumbers(largeNumbersIn, largeNumIndexesIn, largeIndex, dest);

                compressFOR(in, smallIndex, dest);
                bytesWritten += forSize;
            } else {
                dest.writeByte((byte) 1);
                dest.writeShort(len);
                // Dense blocks store no positions, so the split arrays are merged back into
                // original order here.
                justCopy(in, smallIndex, largeNumbersIn, largeNumIndexesIn, largeIndex, dest);
                bytesWritten += simpleSize;
            }

            numCompressed += len;
        }

        return numCompressed;
    }

    @Override
    public int uncompressLazy(ByteReader data, ByteWriter dest) throws IOException {
        // Returns 0 only once the reader is drained, which is what ends uncompress. Otherwise it
        // decodes exactly one block and returns its value count.
        if (ByteReaders.isConsumed(data))
            return 0;

        boolean forBlock = data.readByte() == 0;

        if (forBlock) {
            // handle large numbers

            int smallLen = data.readShort();
            int largeLen = data.readShort(), outIndex = 0, i;

            for (i = 0; i < largeLen; i++) {
                largeNumIndexesOut[i] = data.readShort();
                largeNumbersOut[i] = data.readLong();
            }

            // Each outlier is preceded by the ints between it and the previous outlier; outIndex
            // is the block position after the last value written. For positions [2, 5]: 2 ints,
            // then the outlier, outIndex 3; then 5 - 3 = 2 ints, then the outlier, outIndex 6.
            for (i = 0; i < largeLen; i++) {
                // read small numbers
                int smallIntNumber = (largeNumIndexesOut[i] - outIndex);
                readSmallNumbers(data, smallIntNumber, dest);
                // insert large number
                dest.writeLong(largeNumbersOut[i]);
                outIndex += smallIntNumber + 1;
            }

            // read remaining small numbers
            int smallIntNum = 0;
            // The ints already written equal the last outlier's position plus 1, minus the outlier
            // count: 5 + 1 - 2 = 4 for [2, 5]. With no outliers, all smallLen ints are read here.
            if (largeLen != 0)
                smallIntNum = (largeNumIndexesOut[largeLen - 1] - largeLen + 1);

            readSmallNumbers(data, smallLen - smallIntNum, dest);

            return smallLen + largeLen;
        }
        else {
            // just copy the block
            short len = data.readShort();
            for (int i = 0; i < len; i++)
                dest.writeLong(data.readLong());

            return len;
        }
    }

    /**
     * It uses a lazy iterator to get the uncompressed data so it puts the minimum possible amount of data in memory
     *
     * @param theData the data to be iterated
     * @return an iterator on the uncompressed data
     */
    public LongIterator getUncompressedDataIterator(final ByteReader theData) {
        // hasNext loads a block header and all of that block's outliers once the previous block is
        // used up; next then streams the ints straight from theData. IOExceptions from the reader
        // are rethrown as RuntimeException.
        return new LongIterator() {

            /**
             * Keep track of the employed compression format
             */
            private boolean mFORPage;

            // The sum of the two counts is the current block's length: a dense block sets
            // mSmallLongCount to 0 and puts its length in mLargeLongCount.
            private int mSmallLongCount = 0;
            private int mLargeLongCount = 0;
            private int mCurrentIndex = 0;
            // mNextLargeIndex is the block position of outlier mCurrentLargeIndex, or -1 when none
            // remain, a value no position equals.
            private int mCurrentLargeIndex = 0;
            // needed to know whether the current read is the next large one
            private int mNextLargeIndex = 0;


            @Override
            public long next() {
                if (!hasNext())
                    throw new NoSuchElementException();

                if (mFORPage) {
                    long next = 0L;
                    if (mCurrentIndex == mNextLargeIndex) {
                        next = largeNumbersOut[mCurrentLargeIndex++];
                        mCurrentIndex++;
                        if (mCurrentLargeIndex < mLargeLongCount)
                            mNextLargeIndex = largeNumIndexesOut[mCurrentLargeIndex];
                        else
                            mNextLargeIndex = -1;
                    }
                    else {
                        mCurrentIndex++;
                        try {
                            next = readFixed4(theData);
                        } catch (IOException e) {
                            throw new RuntimeException("Unexpected decompression exception " + e);
                        }
                    }
                    return next;
                }
                else {
                    mCurrentIndex++;
                    try {
                        return theData.readLong();
                    } catch (IOException e) {
                        throw new RuntimeException("Unexpected decompression exception " + e);
                    }
                }
            }

            @Override
            public boolean hasNext() {

                // While the current block has values left, this reads nothing, so repeated calls
                // are harmless. At a block end it loads the next block, which is also how next
                // crosses from one block to the next.
                if (mCurrentIndex < (mSmallLongCount + mLargeLongCount)) {
                    return true;
                }
                else {
                    mCurrentIndex = 0;
                    mCurrentLargeIndex = 0;

                    try {
                        if (ByteReaders.isConsumed(theData))
                            return false;

                        mFORPage = (theData.readByte() == 0);

                        if (mFORPage) {
                            // handle large numbers
                            mSmallLongCount = theData.readShort();
                            mLargeLongCount = theData.readShort();

                            // read all large numbers first
                            for (int i = 0; i < mLargeLongCount; i++) {
                                largeNumIndexesOut[i] = theData.readShort();
                                largeNumbersOut[i] = theData.readLong();
                            }

                            mNextLargeIndex = (mLargeLongCount > 0) ? largeNumIndexesOut[0] : -1;
                            return (mLargeLongCount > 0) || (mSmallLongCount > 0);
                        }
                        else {
                            // A dense block counts every value as large only to record its length;
                            // next reads its longs directly and never touches the Out arrays.
                            mSmallLongCount = 0;
                            mLargeLongCount = theData.readShort();
                            return (mLargeLongCount > 0);
                        }
                    }
                    catch (IOException io) {
                        throw new RuntimeException("Unexpected decompression exception " + io);
                    }

                }
            }
        };
    }

    @Override
    public void uncompress(ByteReader data, ByteWriter dest) throws IOException {
        int longsRead;
        do {
            longsRead = uncompressLazy(data, dest);
        } while (longsRead > 0);
    }

    private int readSmallNumbers(ByteReader data, int toRead, ByteWriter dest) throws IOException {
        // Each 4 byte int is sign-extended to a long, restoring the values that compress cast to
        // int.
        for (int j = 0; j < toRead; j++)
            dest.writeLong(data.readInt());
        return toRead;
    }

    private void justCopy(int[] ints, int len, long[] largeNums, short[] largeNumIndexes, int largeLen, ByteWriter outWriter)
        throws IOException {

        // outIndex is the block position of the next value. Before each int, every outlier at
        // outIndex is written first, and the while loop covers adjacent outliers. Ints [a, b] with
        // outliers at [0, 1, 4] give L0, L1, a, b, and then L4 from the loop after this one.
        int largeIndex = 0;
        int outIndex = 0;
        for (int i = 0; i < len; i++) {

            // check if the next output index is a large one
            while (largeIndex < largeLen && outIndex == largeNumIndexes[largeIndex]) {
                outWriter.writeLong(largeNums[largeIndex++]);
                outIndex++;
            }

            outWriter.writeLong(ints[i]);
            outIndex++;
        }

        // finish with the large indexes
        while (largeIndex < largeLen && outIndex == largeNumIndexes[largeIndex]) {
            outWriter.writeLong(largeNums[largeIndex++]);
            outIndex++;
        }
    }

    int compressFOR(int[] input, int len, ByteWriter outWriter) throws IOException {

        // Unrolled by 16: len 37 gives lenMult 32 and a 5-value tail. The method returns 0
        // whatever it writes.
        int lenMult = len - (len % 16);

        for (int i = 0; i < lenMult; i += 16) {
            writeFixed4(input[i], outWriter);
            writeFixed4(input[i + 1], outWriter);
            writeFixed4(input[i + 2], outWriter);
            writeFixed4(input[i + 3], outWriter);
            writeFixed4(input[i + 4], outWriter);
            writeFixed4(input[i + 5], outWriter);
            writeFixed4(input[i + 6], outWriter);
            writeFixed4(input[i + 7], outWriter);

            writeFixed4(input[i + 8], outWriter);
            writeFixed4(input[i + 9], outWriter);
            writeFixed4(input[i + 10], outWriter);
            writeFixed4(input[i + 11], outWriter);
            writeFixed4(input[i + 12], outWriter);
            writeFixed4(input[i + 13], outWriter);
            writeFixed4(input[i + 14], outWriter);
            writeFixed4(input[i + 15], outWriter);
        }

        // write the remaining numbers
        for (int i = lenMult; i < len; i++)
            writeFixed4(input[i], outWriter);

        return 0;
    }

    private int writeLargeNumbers(long[] input, short[] indexes, int len, ByteWriter outWriter) throws IOException {

        // Each outlier is written as a short position followed by a long, the order in which both
        // decoders read them back. Unrolled by 8 with a tail; returns 0.
        int len2 = len - (len % 8);
        for (int i = 0; i < len2; i += 8) {

            outWriter.writeShort(indexes[i]);
            outWriter.writeLong(input[i]);
            outWriter.writeShort(indexes[i + 1]);
            outWriter.writeLong(input[i + 1]);
            outWriter.writeShort(indexes[i + 2]);
            outWriter.writeLong(input[i + 2]);
            outWriter.writeShort(indexes[i + 3]);
            outWriter.writeLong(input[i + 3]);
            outWriter.writeShort(indexes[i + 4]);
            outWriter.writeLong(input[i + 4]);
            outWriter.writeShort(indexes[i + 5]);
            outWriter.writeLong(input[i + 5]);
            outWriter.writeShort(indexes[i + 6]);
            outWriter.writeLong(input[i + 6]);
            outWriter.writeShort(indexes[i + 7]);
            outWriter.writeLong(input[i + 7]);
        }

        for (int i = len2; i < len; i++) {
            outWriter.writeShort(indexes[i]);
            outWriter.writeLong(input[i]);
        }

        return 0;
    }

    private int readFixed4(ByteReader data) throws IOException {
        return data.readInt();
    }

    private void writeFixed4(int value, ByteWriter outWriter) throws IOException {
        outWriter.writeInt(value);
    }


}
