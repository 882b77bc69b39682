/*
 * Spills a hash set of long values by writing each one as an 8-byte long to the index writer,
 * while keeping the caller's element and byte counters in step.
 */
package com.selrobex.memory.structure.impl.hashtable.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

public final class LongHashSetSpillingOutputCollector implements LongOutputCollector {

    /**
     * Passed in by the caller, so the running byte total added here stays visible outside this
     * collector.
     */
    private final MutableLong mSpilledBytesCount;
    private final OperationTracker mOperationTracker;
    private final FileWriter mIndexWriter;
    private final MutableLong mPartitionSpilledElementsCount;

    public LongHashSetSpillingOutputCollector(FileWriter theIndexWriter,
                                              MutableLong theSpilledBytesCount, MutableLong thePartitionSpilledElementsCount,
                                              OperationTracker theOperationTracker) {
        mIndexWriter = theIndexWriter;
        mSpilledBytesCount = theSpilledBytesCount;
        mPartitionSpilledElementsCount = thePartitionSpilledElementsCount;
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    @Override
    public void collect(long theLongValue) {
        try {
            mOperationTracker.onNext(OperationType.SPILLING);
            mIndexWriter.writeLong(theLongValue);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        // The counters are updated only after the write succeeds; an IOException is rethrown
        // unchecked and leaves both unchanged. Each value adds one element and 8 bytes, so three
        // values add 3 and 24.
        mPartitionSpilledElementsCount.increment();
        mSpilledBytesCount.add(Long.BYTES);
    }
}
