/*
 * Base for scans that walk a SkippingIterator of context-aware index entries and write each entry
 * into one shared Solution through the subclass's set. next advances and fills in place, and
 * subclasses supply skipTo.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

abstract class Scan<T extends SupportsContext> {
    protected final Solution solution;
    protected final SkippingIterator<T> mIter;

    Scan(SkippingIterator<T> theIter, Solution theSoln) {
        mIter = theIter;
        solution = theSoln;
    }

    public boolean hasNext() throws OperatorException {
        return mIter.hasNext();
    }

    public final void next() throws OperatorException {
        set(mIter.next());
    }

    protected abstract Solution skipTo(Solution theSoln) throws OperatorException;

    /**
     * Lets skipTo report a missing target as null, and otherwise fill and return the shared
     * solution.
     */
    protected Solution setNullableSolution(T theValue) {
        if (theValue != null) {
            set(theValue);
            return solution;
        }
        else {
            return null;
        }
    }
    protected abstract void set(T theValue);
}
