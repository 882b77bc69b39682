/*
 * Shared base for segmented tape iterators that holds the current segment's hash code, partition
 * hash code and record count. nextSegment clears per-segment state with setInitialState, then lets
 * the subclass's nextSegment0 load the next segment into these fields.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

public abstract class BaseAggregatorSegmentedTapeIterator extends BaseConventionalTapeIterator<HashTableTapeElementInput>
                                                          implements ConventionalSegmentedTapeIterator {

    protected int mHashCode;
    /**
     * Number of records in the current segment, filled in by the subclass.
     */
    protected long mRecordsCount;
    protected int mPartitionHashCode;

    @Override
    public boolean nextSegment() {
        setInitialState();
        return nextSegment0();
    }

    protected abstract boolean nextSegment0();

    @Override
    public int partitionHashCode() {
        return mPartitionHashCode;
    }

    @Override
    public int currentHashCode() {
        return mHashCode;
    }

    @Override
    public long recordsCount() {
        return mRecordsCount;
    }
}
