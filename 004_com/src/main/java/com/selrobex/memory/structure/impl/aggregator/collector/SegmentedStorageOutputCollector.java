/*
 * Appends segment headers to the in-memory aggregator result storage, in the same stream as the
 * elements the parent class appends, using a SegmentByteReader whose byte order follows the memory
 * context.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.AggregatorResultStorage;
import com.selrobex.memory.structure.impl.hashtable.source.SegmentByteReader;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class SegmentedStorageOutputCollector extends StorageOutputCollector {
    /**
     * One reader serves every segment; each collectSegment call resets it with setSegment before
     * appending it.
     */
    private final SegmentByteReader mSegmentByteReader;

    public SegmentedStorageOutputCollector(AggregatorResultStorage theResultStorage, MemoryContext theMemoryContext) {
        super(theResultStorage);

        mSegmentByteReader = new SegmentByteReader(theMemoryContext.isUseBigEndian());
    }

    @Override
    public void collectSegment(final int theHashCode, final int thePartitionHashCode, final long theRecordsCount) {
        try {
            mSegmentByteReader.setSegment(theHashCode, thePartitionHashCode, theRecordsCount);
            mStorage.append(mSegmentByteReader);
        } catch (IOException theE) {
            // Storage and reader failures surface as unchecked exceptions because collectSegment
            // declares no checked exceptions.
            throw Utilities.rethrow(theE);
        }
    }
}
