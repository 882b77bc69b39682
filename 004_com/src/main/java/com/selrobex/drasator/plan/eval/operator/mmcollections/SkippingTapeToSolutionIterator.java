/*
 * Presents a tape of long-keyed entries as a skipping iterator of Solutions, positioning the tape
 * by one variable's value and decoding entries through the inherited element reader.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.util.Comparator;
import java.util.function.Supplier;

/**
 * Converts a {@link LongOptimizedSkippingIterator} into a {@link SkippingIterator}.
 *
 */
final class SkippingTapeToSolutionIterator extends TapeToSolutionIterator<LongOptimizedSkippingIterator> implements SkippingIterator<Solution> {

    /**
     * the var used to skip
     */
    private final int mSortVar;

    /**
     * The comparator
     */
    private final SolutionComparator mComparator;

    SkippingTapeToSolutionIterator(Supplier<? extends LongOptimizedSkippingIterator> theStartSupplier,
                                   int theSortVarName,
                                   ElementIO<? extends Solution> theIO) {
        super(theStartSupplier, theIO);
        mSortVar = theSortVarName;
        // The comparator is built from the same variable that skipTo reads, so both use one
        // ordering key.
        mComparator = new SolutionComparator(mSortVar);
    }

    @Override
    public Solution skipTo(Solution theTarget) {
        // Only the target's value for the sort variable is used; its other bindings are ignored.
        long aLongTarget = theTarget.get(mSortVar);
        // When the tape cannot reach that key, skipTo returns null instead of an element.
        if (mIterator.skipTo(aLongTarget)) {
            return (Solution) mIO.getElement(mIterator.next());
        }
        return null;
    }

    @Override
    public Comparator<Solution> comparator() {
        return mComparator;
    }

    @Override
    public long estimatedSize() {
        return -1;
    }
}
