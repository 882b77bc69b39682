/*
 * Delta-codes sorted pairs of character set ID and subject ID. The first pair is written in full
 * as a variable-length int and long. Each later pair gets a type byte, followed by the full pair
 * when the character set changes, or by the difference from the previous second value when it
 * stays the same.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.base.Pair;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

class CharSetSubjectCompressor extends AbstractDataCompressor<Pair<Integer, Long>> implements
        SortedDataCompressor<Pair<Integer, Long>> {

    static final byte SAME_CHAR_SET = 0;
    static final byte NEW_CHAR_SET = 1;
    
    @Override
    protected void compressTo(ByteWriter theWriter, Pair<Integer, Long> theCurrent) throws IOException {
        theWriter.writeVInt(theCurrent.first);
        theWriter.writeVLong(theCurrent.second);
    }

    @Override
    protected void compressTo(ByteWriter theWriter, Pair<Integer, Long> thePrevious, Pair<Integer, Long> theCurrent) throws IOException {
        // intValue compares the numbers themselves. Using != on two boxed Integers would compare
        // references and could report a change for equal IDs outside the small-integer cache.
        if (thePrevious.first.intValue() != theCurrent.first.intValue()) {
            theWriter.writeByte(NEW_CHAR_SET);
            compressTo(theWriter, theCurrent);
        }
        else {
            theWriter.writeByte(SAME_CHAR_SET);
            // Example: (2, 40) after (2, 31) is written as byte 0 and delta 9, and decoding adds 9
            // back to 31.
            theWriter.writeVLong(theCurrent.second - thePrevious.second);
        }
    }

    @Override
    protected Pair<Integer, Long> decompressFrom(ByteReader theReader) throws IOException {
        int first = theReader.readVInt();
        long second = theReader.readVLong();
        return Pair.create(first, second);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Pair<Integer, Long> decompressFrom(ByteReader theReader, Pair<Integer, Long> thePrevious) throws IOException {
        byte aType = theReader.readByte();
        // Any type byte other than NEW_CHAR_SET is treated as a delta.
        if (aType == NEW_CHAR_SET) {
            int first = theReader.readVInt();
            long second = theReader.readVLong();
            return Pair.create(first, second);
        }
        else {
            return Pair.create(thePrevious.first, thePrevious.second + theReader.readVLong());
        }
    }

    @Override
    protected Pair<Integer, Long>[] array(int theSize) {
        return new Pair[theSize];
    }

}
