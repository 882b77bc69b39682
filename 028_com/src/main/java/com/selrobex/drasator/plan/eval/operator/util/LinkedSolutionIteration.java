/*
 * Walks a singly linked chain of solutions from a given head, following getNext until it returns
 * null, and reports the order as unsorted.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;

public final class LinkedSolutionIteration implements SolutionIteration {

    private Solution mCurr;

    /**
     * A null head gives an empty iteration.
     */
    public LinkedSolutionIteration(final Solution theHead){
        mCurr = theHead;
    }

    @Override
    public boolean hasNext() {
        return mCurr != null;
    }

    @Override
    public void close() throws OperatorException {
        // Does nothing
    }

    @Override
    public Solution next() {
        // Callers must check hasNext first: on an exhausted chain mCurr is null, and this
        // dereference throws.
        final Solution next = mCurr;
        mCurr = mCurr.getNext();
        return next;
    }

    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }
}
