/*
 * Presents the single long held by the hash table context as an input with at most one element.
 * reset() decides whether that element exists, next() yields it at most once, and longValue()
 * always reads the current value from the context rather than caching it.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.structure.impl.hashtable.context.LongHashTableContext;
import com.selrobex.memory.structure.sort.iterator.LongOptimizedMultiInputIterator;
import com.selrobex.memory.util.Utilities;

public class LongHashSetLongBlobIterator implements LongOptimizedMultiInputIterator {

    private final LongHashTableContext mLongHashTableContext;

    private boolean mRecordMatching;

    public LongHashSetLongBlobIterator(final LongHashTableContext theLongHashTableContext) {
        mLongHashTableContext = theLongHashTableContext;
    }

    @Override
    public boolean next(final int theInputId) {
        if (mRecordMatching) {
            return false;
        }

        mRecordMatching = true;

        return true;
    }

    @Override
    public long longValue(final int theInputId,
                          final int theOffset) {
        return mLongHashTableContext.getLongValue();
    }

    @Override
    public void reset() {
        // Partition id equal to DUMMY_INDEX sets the flag, so next() returns false at once; any
        // other id clears it, so the next next() returns true once and later calls return false.
        mRecordMatching = mLongHashTableContext.getPartitionId() == Utilities.DUMMY_INDEX;
    }

    @Override
    public void dispose() {
        mRecordMatching = false;
    }
}
