/*
 * Writes tape elements and fixed-size segment headers to a disk writer, reporting a spilling step
 * to the operation tracker before each write. Elements go through the base length-prefixed path,
 * while headers are written by writeSegmentHeader, which subclasses reuse with their own framing.
 * Each write adds its byte size to the shared spilled counter.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

public class SpillingDiskOutputCollector extends BaseDiskOutputCollector {

    protected final OperationTracker mOperationTracker;
    /**
     * Header size in bytes: two 4-byte ints plus one 8-byte long.
     */
    static final int SEGMENT_SIZE = 16;

    public SpillingDiskOutputCollector(final FileWriter theDiskDataBlocksWriter,
                                       final MutableLong theSpilledBytesCount,
                                       OperationTracker theOperationTracker) {
        super(theDiskDataBlocksWriter, theSpilledBytesCount);
        // Keeps the tracker that SpillingUtil resolves from the argument; every collect and
        // collectSegment call reports through it.
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    @Override
    public void collectSegment(final int theHashCode, final int thePartitionHashCode, final long theRecordsCount) {
        mOperationTracker.onNext(OperationType.SPILLING);
        writeSegmentHeader(theHashCode, thePartitionHashCode, theRecordsCount);
    }

    @Override
    public void collect(final HashTableTapeElementInput theTapeElementInput) {
        mOperationTracker.onNext(OperationType.SPILLING);
        super.collect(theTapeElementInput);
    }


    /**
     * Header layout is hash code, partition hash code, then record count, with no length prefix; a
     * header for hash 7, partition 3 and 1000 records occupies exactly 16 bytes.
     */
    protected void writeSegmentHeader(final int theHashCode, final int thePartitionHashCode, final long theRecordsCount) {
        try {
            mDiskDataBlocksWriter.writeInt(theHashCode);
            mDiskDataBlocksWriter.writeInt(thePartitionHashCode);
            mDiskDataBlocksWriter.writeLong(theRecordsCount);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        // Counted only after all three writes succeed, so a failed header adds nothing.
        mSpilledBytesCount.add(SEGMENT_SIZE);
    }

}
