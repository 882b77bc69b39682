/*
 * Dumps tape elements to disk as length-prefixed records through the base collector, reporting a
 * spilling step to the tracker for every element and every segment notification.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.util.SpillingUtil;

import org.apache.commons.lang3.mutable.MutableLong;

public final class SpillingDumpDiskOutputCollector extends BaseDiskOutputCollector {

    private final OperationTracker mOperationTracker;


    public SpillingDumpDiskOutputCollector(final FileWriter theDiskDataBlocksWriter,
                                           final MutableLong theDumpedBytesCounter,
                                           OperationTracker theOperationTracker) {
        // The counter receives the 8-byte prefix plus payload of every dumped element.
        super(theDiskDataBlocksWriter, theDumpedBytesCounter);
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    @Override
    public void collectSegment(final int theHashCode, final int thePartitionHashCode, final long theRecordsCount) {
        mOperationTracker.onNext(OperationType.SPILLING);
        // The inherited collectSegment is the interface default, which writes nothing, so a
        // segment only ticks the tracker and leaves the file and the counter unchanged.
        super.collectSegment(theHashCode, thePartitionHashCode, theRecordsCount);
    }

    @Override
    public void collect(final HashTableTapeElementInput theTapeElementInput) {
        mOperationTracker.onNext(OperationType.SPILLING);
        super.collect(theTapeElementInput);
    }

}
