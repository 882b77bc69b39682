/*
 * Adds segment headers to the base element spilling. A header is a hash code, a partition hash
 * code and a records count, written back to back with no length prefix. Subclasses can call
 * writeSegmentHeader after writing their own framing.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

public class SpillingDiskOutputCollector extends BaseDiskOutputCollector {

    // hash code (int) + partition hash code (int) + records count (long)
    static final int SEGMENT_SIZE = 16;

    public SpillingDiskOutputCollector(FileWriter theDiskDataBlocksWriter,
                                       MutableLong theSpilledBytesCount, OperationTracker theOperationTracker) {
        super(theDiskDataBlocksWriter, theSpilledBytesCount, theOperationTracker);
    }

    @Override
    public void collectSegment(int theHashCode, int thePartitionHashCode, long theRecordsCount) {
        writeSegmentHeader(theHashCode, thePartitionHashCode, theRecordsCount);
    }

    /**
     * Writes 4 + 4 + 8 = 16 bytes, which matches SEGMENT_SIZE. It counts that constant rather than
     * measuring the writer, so the constant must change whenever the field layout does.
     */
    void writeSegmentHeader(int theHashCode, int thePartitionHashCode, long theRecordsCount) {
        try {
            mDiskDataBlocksWriter.writeInt(theHashCode);
            mDiskDataBlocksWriter.writeInt(thePartitionHashCode);
            mDiskDataBlocksWriter.writeLong(theRecordsCount);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        mSpilledBytesCount.add(SEGMENT_SIZE);
        mOperationTracker.onSpilling(SEGMENT_SIZE);
    }
}
