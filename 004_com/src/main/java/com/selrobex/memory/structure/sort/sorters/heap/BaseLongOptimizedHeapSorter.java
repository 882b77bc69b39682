/*
 * Orders inputs by the long key each exposes: compare0 reads the current long value of both inputs
 * from the multi-input iterator and lets the configured LongComparator decide, so subclasses only
 * add tie-breaking and emission.
 */
package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongOptimizedMultiInputIterator;

abstract class BaseLongOptimizedHeapSorter<I extends LongOptimizedMultiInputIterator, O extends OutputCollector> extends BaseHeapSorter<I, O> {

    /**
     * Not final, so subclasses can swap the comparator on a reused sorter between sorts.
     */
    protected LongComparator mComparator;

    BaseLongOptimizedHeapSorter(final SortOrder theDirection, final LongComparator theComparator) {
        super(theDirection);
        mComparator = theComparator;
    }

    @Override
    protected int compare0(final int theLeftInputId, final int theRightInputId) {
        return mComparator.compare(mInput.longValue(theLeftInputId), mInput.longValue(theRightInputId));
    }
}
