/*
 * Encodes a sorted stream of (int, long) pairs, such as a characteristic set ID paired with a
 * subject, into a compact byte format. The first pair is written in full as a variable-length int
 * followed by a variable-length long. Each later pair starts with a tag byte. A new first value
 * gets the full pair again, while a repeated first value gets only the delta of the second value.
 * Decoding reads the same tag and rebuilds each pair from the one before it, so pairs must be
 * decoded in the same order they were written.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.base.Pair;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

class CharSetSubjectCompressor extends AbstractDataCompressor<Pair<Integer, Long>> implements SortedDataCompressor<Pair<Integer, Long>> {

    /**
     * Tag byte meaning the first value matches the previous pair, so only a delta of the second
     * value follows.
     */
    static final byte SAME_CHAR_SET = 0;

    /**
     * Tag byte meaning the first value changed, so the full pair follows.
     */
    static final byte NEW_CHAR_SET = 1;

    @Override
    protected void compressTo(final ByteWriter theOut, final Pair<Integer, Long> theCurrent) throws IOException {
        theOut.writeVInt(theCurrent.first);
        theOut.writeVLong(theCurrent.second);
    }

    @Override
    protected void compressTo(final ByteWriter theOut, final Pair<Integer, Long> thePrevious, final Pair<Integer, Long> theCurrent) throws IOException {

        // Compares unboxed int values, because comparing the Integer objects with != would test
        // object identity rather than value.
        if (thePrevious.first.intValue() != theCurrent.first.intValue()) {
            theOut.writeByte(NEW_CHAR_SET);
            compressTo(theOut, theCurrent);
        }
        else {
            theOut.writeByte(SAME_CHAR_SET);
            // Example: previous (3, 100) and current (3, 105) are written as the byte 0 followed
            // by the long 5.
            theOut.writeVLong(theCurrent.second - thePrevious.second);
        }
    }

    @Override
    protected Pair<Integer, Long> decompressFrom(final ByteReader theInput) throws IOException {
        int first = theInput.readVInt();
        long second = theInput.readVLong();
        return Pair.create(first, second);
    }

    @Override
    protected Pair<Integer, Long> decompressFrom(final ByteReader theInput, final Pair<Integer, Long> thePrevious) throws IOException {
        byte aType = theInput.readByte();
        if (aType == NEW_CHAR_SET) {
            int first = theInput.readVInt();
            long second = theInput.readVLong();
            return Pair.create(first, second);
        }
        // Reverses the delta. With previous (3, 100) and a stored delta of 5, this returns (3,
        // 105).
        return Pair.create(thePrevious.first, thePrevious.second + theInput.readVLong());
    }

    @Override
    protected Pair<Integer, Long>[] array(final int theSize) {
        return new Pair[theSize];
    }
}
