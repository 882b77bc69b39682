/*
 * Spills hash-table segments to disk by writing a fixed 24-byte index record per segment to the
 * index writer, while segment headers and elements go to a SpillingDiskOutputCollector over the
 * data writer. A running address grows by 16 bytes per segment header and by 8 plus the element
 * length per element, and each index record stores its value as the segment's position. reset()
 * sets that address back to zero before a new output is written.
 */
package com.selrobex.memory.structure.impl.hashtable.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.SpillingDiskOutputCollector;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

public final class HashTableSpillingOutputCollector implements AggregatorOutputCollector {
    private long mSegmentAddress;
    private final OperationTracker mOperationTracker;
    private final FileWriter mIndexWriter;
    private final MutableLong mPartitionSpilledElementsCount;
    private final AggregatorOutputCollector mAggregatorOutputCollector;

    public HashTableSpillingOutputCollector(FileWriter theIndexWriter,
                                            FileWriter theDataWriter,
                                            MutableLong theSpilledBytesCount,
                                            MutableLong thePartitionSpilledElementsCount,
                                            OperationTracker theOperationTracker) {
        mIndexWriter = theIndexWriter;
        mPartitionSpilledElementsCount = thePartitionSpilledElementsCount;
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        mAggregatorOutputCollector = new SpillingDiskOutputCollector(theDataWriter, theSpilledBytesCount, theOperationTracker);
    }

    @Override
    public void collectSegment(int theHashCode, int thePartitionHashCode, long theRecordsCount) {
        try {
            mOperationTracker.onNext(OperationType.SPILLING);

            // Index record layout: address (8 bytes), hash code (4), partition hash code (4),
            // records count (8). The address written is the value before this segment's own 16
            // bytes are added.
            mIndexWriter.writeLong(mSegmentAddress);
            mIndexWriter.writeInt(theHashCode);
            mIndexWriter.writeInt(thePartitionHashCode);
            mIndexWriter.writeLong(theRecordsCount);
        } catch (IOException theE) {
            // The IOException is rethrown unchecked, and the data collector, address and counter
            // are then left untouched.
            throw Utilities.rethrow(theE);
        }
        mAggregatorOutputCollector.collectSegment(theHashCode, thePartitionHashCode, theRecordsCount);
        // Example: starting from 0, a segment header moves the address to 16, and one element of
        // length 10 moves it to 34, so the next segment's index record stores 34.
        mSegmentAddress += Long.BYTES + Integer.BYTES + Integer.BYTES;
        // The partition counter grows once per segment, not once per element.
        mPartitionSpilledElementsCount.increment();
    }

    @Override
    public void collect(HashTableTapeElementInput theTapeElementInput) {
        mOperationTracker.onNext(OperationType.SPILLING);

        mAggregatorOutputCollector.collect(theTapeElementInput);
        mSegmentAddress += Long.BYTES + theTapeElementInput.length();
    }

    @Override
    public void reset() {
        mSegmentAddress = 0L;
    }
}
