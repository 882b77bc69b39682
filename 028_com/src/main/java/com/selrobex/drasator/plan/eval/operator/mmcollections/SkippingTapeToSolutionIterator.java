package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.util.Comparator;
import java.util.function.Supplier;

/**
 * An {@link java.util.Iterator} over {@link Solution}s, backed by a {@link com.selrobex.memory.structure.TapeIterator} over a sequence of bytes, using the specified {@link ElementIO}.
 */
final class SkippingTapeToSolutionIterator extends TapeToSolutionIterator<LongOptimizedSkippingIterator> implements SkippingIterator<Solution> {
    
    /**
     * Index of the variable the data is sorted by, despite the parameter name.
     */
    private final int mSortVar;
    private final SolutionComparator mComparator;

    /**
     * Create a new skipping iterator
     *
     * @param theStartSupplier supplies the underlying skipping iterator
     * @param theSortVarName the variable the data is sorted by
     * @param theIO the solution io to interpret the binary data
     */
    SkippingTapeToSolutionIterator(final Supplier<? extends LongOptimizedSkippingIterator> theStartSupplier, final int theSortVarName, final ElementIO<Solution> theIO) {
        super(theStartSupplier, theIO);
        mSortVar = theSortVarName;
        // Uses the same variable as skipTo, so the comparator agrees with the skip order.
        mComparator = new SolutionComparator(mSortVar);
    }

    @Override
    public Solution skipTo(Solution theTarget) {
        // The target is reduced to the long value of its sort variable.
        final long aLongTarget = theTarget.get(mSortVar);
        // Returns null when the underlying skipTo reports false.
        if (mIterator.skipTo(aLongTarget)) {
            return mIO.getElement(mIterator.next());
        }
        return null;
    }

    @Override
    public Comparator<Solution> comparator() {
        return mComparator;
    }

    @Override
    public long estimatedSize() {
        // we don't track size
        return -1;
    }
}
