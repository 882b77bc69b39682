/*
 * Heap sorter over long-keyed tape element inputs that sends the winning input's current element
 * to a conventional output collector. Comparison starts with the long key from the base class.
 * When the keys tie and the comparator reports itself as inlined, the full tape elements break the
 * tie. The init methods reconfigure an existing instance in place, so one sorter can be reused
 * with a new order or comparator.
 */
package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;

public final class ConventionalLongOptimizedHeapSorter extends BaseLongOptimizedHeapSorter<ConventionalLongOptimizedMultiInputIterator, ConventionalOutputCollector<TapeElementInput>> {

    public ConventionalLongOptimizedHeapSorter() {
        // Ascending order with the default long comparator.
        this(SortOrder.ASC, LongComparator.DEFAULT);
    }

    public ConventionalLongOptimizedHeapSorter(final SortOrder theDirection, final LongComparator theComparator) {
        super(theDirection, theComparator);
    }

    /**
     * Set these only between sorts: the heap order is built with the old settings, so changing
     * them mid-sort would mix two orderings.
     */
    public void initSorter(final SortOrder theDirection, final LongComparator theComparator) {
        mDirection = theDirection;
        mComparator = theComparator;
    }

    public void initComparator(final LongComparator theComparator) {
        mComparator = theComparator;
    }

    @Override
    protected int compare0(final int theLeftInputId, final int theRightInputId) {
        final int aResult = super.compare0(theLeftInputId, theRightInputId);
        // Keys 7 and 7 give 0, so an inlined comparator lets the full elements decide; a
        // non-inlined one leaves the tie at 0.
        if (aResult == 0 && mComparator.isInlined()) {
            return mComparator.compare(mInput.getInput(theLeftInputId), mInput.getInput(theRightInputId));
        } else {
            return aResult;
        }
    }

    @Override
    protected boolean emitElement(final int theInputId) {
        // The element comes straight from the iterator's current input, with no copy made here.
        mOutput.collect(mInput.getInput(theInputId));
        return true;
    }
}
