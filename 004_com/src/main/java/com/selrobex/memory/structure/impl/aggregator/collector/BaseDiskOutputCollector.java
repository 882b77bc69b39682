/*
 * Writes each tape element to a disk writer as a length-prefixed record and adds the bytes written
 * to a counter supplied by the caller, which subclasses also update for their own writes.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

class BaseDiskOutputCollector implements AggregatorOutputCollector {
    final FileWriter mDiskDataBlocksWriter;
    final MutableLong mSpilledBytesCount;

    BaseDiskOutputCollector(FileWriter theDiskDataBlocksWriter, MutableLong theSpilledBytesCount) {
        mSpilledBytesCount = theSpilledBytesCount;
        mDiskDataBlocksWriter = theDiskDataBlocksWriter;
    }


    @Override
    public void collect(final HashTableTapeElementInput theTapeElementInput) {
        // Record size is the 8-byte length prefix plus the payload; an element of 100 bytes counts
        // as 108 spilled bytes.
        final long aWrittenBytes = 8L + theTapeElementInput.getElementLength();

        try {
            // Rewinds the element so the whole payload is copied from its start, whatever earlier
            // reads did to its position.
            theTapeElementInput.setPosition(0L);
            mDiskDataBlocksWriter.writeLong(theTapeElementInput.getElementLength());
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        mDiskDataBlocksWriter.writeByteReader(theTapeElementInput);
        // The counter grows only after both writes return; an IOException from the prefix write is
        // rethrown unchecked before anything is counted.
        mSpilledBytesCount.add(aWrittenBytes);
    }
}
