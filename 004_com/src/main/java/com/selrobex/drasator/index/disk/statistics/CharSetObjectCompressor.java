/*
 * Serializes CharSetObjectEntry records for sorted storage by delta-coding each one against the
 * preceding entry. The first entry is written as a variable-length character set ID and object ID.
 * Each later entry starts with a type byte, followed by either the full pair for a new character
 * set or only the object ID difference. The entry ID is never written and is rebuilt while
 * decoding by counting within a character set.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

/**
 * <p>
 * Compressor for character set => object entries
 * </p>
 * 
 */
class CharSetObjectCompressor extends AbstractDataCompressor<CharSetObjectEntry> implements
        SortedDataCompressor<CharSetObjectEntry> {

    static final byte SAME_CHAR_SET = 0;
    static final byte NEW_CHAR_SET = 1;
    
    @Override
    protected void compressTo(ByteWriter theWriter, CharSetObjectEntry theCurrent) throws IOException {
        theWriter.writeVInt(theCurrent.charsetID);
        theWriter.writeVLong(theCurrent.objectID);
    }

    @Override
    protected void compressTo(ByteWriter theWriter, CharSetObjectEntry thePrevious, CharSetObjectEntry theCurrent)
            throws IOException {
        // Example: (3, 100), (3, 104), (5, 7) encode as 3 and 100, then byte 0 and delta 4, then
        // byte 1 with 5 and 7; decoding yields entry IDs 1, 2, 1.
        if (thePrevious.charsetID != theCurrent.charsetID) {
            theWriter.writeByte(NEW_CHAR_SET);
            compressTo(theWriter, theCurrent);
        }
        else {
            theWriter.writeByte(SAME_CHAR_SET);
            // The delta is non-negative only when entries arrive in compareTo order, where object
            // IDs do not decrease within a character set.
            theWriter.writeVLong(theCurrent.objectID - thePrevious.objectID);
        }
    }

    @Override
    protected CharSetObjectEntry decompressFrom(ByteReader theReader) throws IOException {
        int charSetID = theReader.readVInt();
        long objectID = theReader.readVLong();
        // entry IDs restart at 1 for a new character set
        return new CharSetObjectEntry(charSetID, objectID, 1);
    }

    @Override
    protected CharSetObjectEntry decompressFrom(ByteReader theReader, CharSetObjectEntry thePrevious) throws IOException {
        // Any byte other than SAME_CHAR_SET is read as a full new pair.
        if (theReader.readByte() == SAME_CHAR_SET) {
            long objectID = thePrevious.objectID + theReader.readVLong();
            return new CharSetObjectEntry(thePrevious.charsetID, objectID, (int) thePrevious.objectEntryID + 1);
        }
        else {
            return decompressFrom(theReader);
        }
    }

    @Override
    protected CharSetObjectEntry[] array(int theSize) {
        return new CharSetObjectEntry[theSize];
    }

}
