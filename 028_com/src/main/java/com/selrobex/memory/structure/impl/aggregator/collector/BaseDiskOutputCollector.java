/*
 * Spills hash-table tape elements to a disk file writer, framing each one as an 8-byte length
 * followed by the element bytes. Every write adds its byte count to a caller-supplied MutableLong
 * and to an operation tracker, so the caller's counter and the tracker move together. Subclasses
 * reuse the same writer, counter and tracker for their own record kinds.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

class BaseDiskOutputCollector implements AggregatorOutputCollector {

    final FileWriter mDiskDataBlocksWriter;
    final MutableLong mSpilledBytesCount;
    protected final OperationTracker mOperationTracker;

    BaseDiskOutputCollector(FileWriter theDiskDataBlocksWriter, MutableLong theSpilledBytesCount, OperationTracker theOperationTracker) {
        mSpilledBytesCount = theSpilledBytesCount;
        mDiskDataBlocksWriter = theDiskDataBlocksWriter;
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    @Override
    public void collect(HashTableTapeElementInput theTapeElementInput) {
        // The count includes the 8-byte length prefix, so an element of 100 bytes adds 108.
        long aWrittenBytes = 8 + theTapeElementInput.getElementLength();
        try {
            // The input is rewound first so that writeByteReader copies the element from its
            // start.
            theTapeElementInput.setPosition(0);
            mDiskDataBlocksWriter.writeLong(theTapeElementInput.getElementLength());
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        mDiskDataBlocksWriter.writeByteReader(theTapeElementInput);

        mSpilledBytesCount.add(aWrittenBytes);
        mOperationTracker.onSpilling(aWrittenBytes);
    }

}
