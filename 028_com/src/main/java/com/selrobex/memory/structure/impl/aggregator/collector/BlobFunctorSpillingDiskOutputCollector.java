/*
 * Spills records that serialize themselves: the SpillingConsumer writes into the shared disk
 * writer and reports how many bytes it wrote. That count goes to both the spilled-bytes counter
 * and the tracker. Segment headers are written as in SpillingDiskOutputCollector.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.aggregator.assembler.SpillingConsumer;

import org.apache.commons.lang3.mutable.MutableLong;

public class BlobFunctorSpillingDiskOutputCollector extends SpillingDiskOutputCollector {

    public BlobFunctorSpillingDiskOutputCollector(FileWriter theDiskDataBlocksWriter, MutableLong theSpilledBytesCount, OperationTracker theOperationTracker) {
        super(theDiskDataBlocksWriter, theSpilledBytesCount, theOperationTracker);
    }

    @Override
    public void collect(SpillingConsumer theSpillingConsumer) {
        final long aBytesWritten = theSpillingConsumer.write(mDiskDataBlocksWriter);

        mSpilledBytesCount.add(aBytesWritten);
        mOperationTracker.onSpilling(aBytesWritten);
    }
}
