package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
* Maintains an {@link SkippingIterator iterator} over quads or documents whose values
* are set on a {@link Solution} as the iterator is advanced.
*/
abstract class Scan<T extends SupportsContext> {

    /**
     * Shared with the caller. set writes each advanced value into it.
     */
    protected final Solution solution;

    protected final SkippingIterator<T> mIter;

    Scan(SkippingIterator<T> theIter, Solution theSoln) {
        mIter = theIter;
        this.solution = theSoln;
    }

    /**
     * Returns boolean indicating whether or not this {@link SkippingIterator iterator}
     * has more results.
     */
    public boolean hasNext() throws OperatorException {
        return mIter.hasNext();
    }

    /**
     * Advances the iterator and sets the next value on the solution.
     */
    public void next() throws OperatorException {
        set(mIter.next());
    }

    /**
     * Resets the internal {@link SkippingIterator iterator}.
     */
    public void reset() {
        mIter.reset();
    }

    /**
     * Implementations return null when no value at or after the target exists.
     */
    protected abstract Solution skipTo(Solution theTarget) throws OperatorException;

    /**
     * A null value leaves the solution untouched and returns null, signalling no match.
     */
    protected Solution setNullableSolution(final T theValue) {
        if (theValue != null) {
            set(theValue);
            return solution;
        }

        return null;
    }

    protected abstract void set(T theValue);

    public void close() {
        // Guards against a scan built without an iterator.
        if (mIter != null) {
            mIter.close();
        }
    }
}
