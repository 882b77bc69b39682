/*
 * Base state shared by solutions: a multiplicity that starts at 1, and a transient next link that
 * chains solutions one after another.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

abstract class AbstractSolution implements Solution {
    protected long mMultiplicity;
    private transient Solution next;

    protected AbstractSolution() {
        mMultiplicity = 1;
    }

    /**
     * Copies only the multiplicity, so the copy starts with no next link.
     */
    protected AbstractSolution(AbstractSolution theSoln) {
        mMultiplicity = theSoln.mMultiplicity;
    }

    /**
     * Restores the constructor defaults so the solution can be reused.
     */
    @Override
    public void clear() {
        mMultiplicity = 1L;
        next = null;
    }

    public final long getMultiplicity() {
        return mMultiplicity;
    }

    public final void setMultiplicity(long theMult) {
        mMultiplicity = theMult;
    }

    public final Solution getNext() {
        return next;
    }

    public final void setNext(Solution theNext) {
        next = theNext;
    }

}
