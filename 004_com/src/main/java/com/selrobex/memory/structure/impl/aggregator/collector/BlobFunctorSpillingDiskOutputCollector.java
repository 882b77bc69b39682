/*
 * Spills aggregation state to disk by letting a spilling consumer write itself to the shared
 * writer. Each call reports one spilling step to the tracker and adds the byte count the consumer
 * returns to the spilled counter.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.aggregator.assembler.SpillingConsumer;

import org.apache.commons.lang3.mutable.MutableLong;

public class BlobFunctorSpillingDiskOutputCollector extends SpillingDiskOutputCollector {
    /**
     *
     * @param theDiskDataBlocksWriter         writer
     * @param theSpilledBytesCount            spilled counter
     */
    public BlobFunctorSpillingDiskOutputCollector(FileWriter theDiskDataBlocksWriter,
                                                  MutableLong theSpilledBytesCount,
                                                  OperationTracker theOperationTracker) {
        super(theDiskDataBlocksWriter, theSpilledBytesCount, theOperationTracker);
    }

    @Override
    public void collect(SpillingConsumer theSpillingConsumer) {
        mOperationTracker.onNext(OperationType.SPILLING);
        // The consumer decides its own layout and reports its own size, so no length prefix or
        // header is added here and the counter trusts the returned value.
        mSpilledBytesCount.add(theSpillingConsumer.write(mDiskDataBlocksWriter));
    }

}
