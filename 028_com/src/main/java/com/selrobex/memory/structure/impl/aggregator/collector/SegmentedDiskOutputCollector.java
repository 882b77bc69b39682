/*
 * Writes each segment header behind an 8-byte length prefix that holds SEGMENT_SIZE, so a header
 * takes 24 bytes on disk and is framed like the length-prefixed elements of the base collector.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

public final class SegmentedDiskOutputCollector extends SpillingDiskOutputCollector {

    public SegmentedDiskOutputCollector(FileWriter theDiskDataBlocksWriter, MutableLong theSpilledBytesCount, OperationTracker theOperationTracker) {
        super(theDiskDataBlocksWriter, theSpilledBytesCount, theOperationTracker);
    }

    @Override
    public void collectSegment(int theHashCode, int thePartitionHashCode, long theRecordsCount) {
        try {
            // length prefix of the segment header
            mDiskDataBlocksWriter.writeLong(SEGMENT_SIZE);
            mOperationTracker.onSpilling(8L);
            mSpilledBytesCount.add(8L);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        // The header then adds another 16 bytes through writeSegmentHeader, so one call counts 8 +
        // 16 = 24 bytes in total.
        super.writeSegmentHeader(theHashCode, thePartitionHashCode, theRecordsCount);
    }
}
