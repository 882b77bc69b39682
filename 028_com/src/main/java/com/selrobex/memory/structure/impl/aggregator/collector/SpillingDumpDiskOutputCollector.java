/*
 * Writes length-prefixed tape elements exactly as BaseDiskOutputCollector does and adds nothing.
 * Being public and final, it makes that package-private behaviour usable outside this package,
 * with the dumped-bytes counter serving as the spilled-bytes count.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;

import org.apache.commons.lang3.mutable.MutableLong;

public final class SpillingDumpDiskOutputCollector extends BaseDiskOutputCollector {

    public SpillingDumpDiskOutputCollector(FileWriter theDiskDataBlocksWriter,
                                           MutableLong theDumpedBytesCounter, OperationTracker theOperationTracker) {
        super(theDiskDataBlocksWriter, theDumpedBytesCounter, theOperationTracker);
    }
}
