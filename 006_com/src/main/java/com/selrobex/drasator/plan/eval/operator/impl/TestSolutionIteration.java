/*
 * Replays the solutions of a fixed Iterable as an unsorted, resettable iteration whose close does
 * nothing. Each reset takes a fresh iterator from the Iterable, which restarts the sequence.
 * hasNext calls reset on first use, but next does not, so next needs hasNext or reset called
 * first, or it hits a null iterator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIteration;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;

/**
 *  A basic ResetableSolutionIterator that loops over a preset number of solutions.
 *
 *
 */
public class TestSolutionIteration implements ResetableSolutionIteration {

    private final Iterable<Solution> mSolutions;
    /**
     * Stays null until the first reset, which hasNext triggers lazily.
     */
    private Iterator<Solution> mSolnIterator = null;

    public TestSolutionIteration(final Iterable<Solution> theSolutions) {
        mSolutions = theSolutions;
    }

    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }

    @Override
    public void close() throws OperatorException {}

    @Override
    public boolean hasNext() throws OperatorException {
        if (mSolnIterator == null) {
            reset();
        }

        return mSolnIterator.hasNext();
    }

    @Override
    public Solution next() throws OperatorException {
        return mSolnIterator.next();
    }

    @Override
    public void reset() {
        mSolnIterator = mSolutions.iterator();
    }
}
