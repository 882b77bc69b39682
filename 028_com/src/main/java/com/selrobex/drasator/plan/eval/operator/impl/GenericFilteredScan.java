package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

/***
 * An extension of {@link Scan} which applies on all sorts of {@link SkippingIterator iterator}'s of {@link SupportsContext support context} elements.
 * <p>
 * Supports skipping based on a {@link ScanOperator.SkipBy skip by criteria}.
 * This implementation only filters (applies a filter condition on elements), but can be extended to transform them into a target
 * output.
 *
 * @param <T> the type of {@link SupportsContext} elements provided by the underlying {@link SkippingIterator}
 */
abstract class GenericFilteredScan<T extends SupportsContext>
        extends Scan<T> {

    private final ScanOperator.SkipBy mSkipBy;

    private T mNext = null;

    GenericFilteredScan(final Supplier<SkippingIterator<T>> theIteratorSupplier,
                        final Solution theMutableSolution,
                        final ScanOperator.SkipBy theSkipBy) {
        super(theIteratorSupplier, theMutableSolution);
        mSkipBy = theSkipBy;
    }

    @Override
    protected Solution skipTo(final Solution theSolution) throws OperatorException {
        // The iterator is created lazily on first use, by either skipTo or hasNext.
        if (mIter == null) {
            mIter = mIterSupplier.get();
        }

        T aNext = mIter.skipTo(getSkipTarget(theSolution, mSkipBy));
        if (aNext == null) {
            return null;
        }

        // A skip target that fails the filter is dropped, and hasNext then scans forward to the
        // next element that passes.
        mNext = checkFilterCondition(aNext) ? aNext : null;

        if (hasNext()) {
            set(mNext);
            mNext = null;
            // The returned solution is the shared mutable one, so the next set call overwrites it.
            return solution;
        }
        else {
            return null;
        }
    }

    @Override
    public boolean hasNext() {
        // A pending element is kept, so repeated hasNext calls do not advance the iterator.
        if (mNext != null) {
            return true;
        }

        if (mIter == null) {
            mIter = mIterSupplier.get();
        }

        while (mIter.hasNext()) {
            mNext = mIter.next();

            if (checkFilterCondition(mNext)) {
                return true;
            }
            else {
                // A failing element is cleared so it is never reported as pending.
                mNext = null;
            }
        }

        return false;
    }

    @Override
    public void next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        set(mNext);
        // Clearing the pending element lets the next hasNext call advance.
        mNext = null;
    }

    abstract T getSkipTarget(Solution theSolution, ScanOperator.SkipBy theSkipBy);

    @Override
    protected void set(T theElement) {
        elementToSolution(theElement);
    }

    abstract boolean checkFilterCondition(T theElement);

    /**
     * fills the mutable solution with the values of the given element
     */
    abstract void elementToSolution(T theElement);
}
