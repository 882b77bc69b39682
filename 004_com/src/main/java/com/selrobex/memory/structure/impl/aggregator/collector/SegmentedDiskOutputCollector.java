/*
 * Spills segment headers and tape elements to disk, giving each segment header a long prefix
 * holding the header size. A segment is therefore framed like an element record, a length followed
 * by bytes, so both can be read back the same way.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

public final class SegmentedDiskOutputCollector extends SpillingDiskOutputCollector {

    public SegmentedDiskOutputCollector(final FileWriter theDiskDataBlocksWriter,
                                        final MutableLong theSpilledBytesCount,
                                        OperationTracker theOperationTracker) {
        super(theDiskDataBlocksWriter, theSpilledBytesCount, theOperationTracker);
    }

    @Override
    public void collectSegment(final int theHashCode, final int thePartitionHashCode, final long theRecordsCount) {
        try {
            mOperationTracker.onNext(OperationType.SPILLING);

            // Writes 16 as the length prefix, the size of the header that follows.
            mDiskDataBlocksWriter.writeLong(SEGMENT_SIZE);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        super.writeSegmentHeader(theHashCode, thePartitionHashCode, theRecordsCount);
        // Adds the 8-byte prefix; the 16 header bytes were already counted inside
        // writeSegmentHeader, so one segment totals 24 spilled bytes.
        mSpilledBytesCount.add(8L);
    }

    @Override
    public void collect(HashTableTapeElementInput theTapeElementInput) {
        mOperationTracker.onNext(OperationType.SPILLING);
        super.collect(theTapeElementInput);
    }

}
