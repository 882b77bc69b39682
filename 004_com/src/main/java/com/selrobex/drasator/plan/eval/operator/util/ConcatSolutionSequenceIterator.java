package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

/**
 * Iterates over the solutions of several solution sequences, one sequence after the other.
 */
public final class ConcatSolutionSequenceIterator extends AbstractIterator<Solution> implements CloseableIterator<Solution> {
    /**
     * mCurr stays null until the first computeNext call. When it is not null, it is the iterator
     * of the sequence being drained.
     */
    private Iterator<Solution> mCurr = null;
    private final Iterator<? extends SolutionSequence> mValues;

    public ConcatSolutionSequenceIterator(final Iterable<? extends SolutionSequence> theCurr) {
        mValues = theCurr.iterator();
    }

    /**
     * Nothing is released here, and the per-sequence iterators are left as they are.
     */
    @Override
    public void close() {
    }

    @Override
    protected Solution computeNext() {
        if (mCurr == null || !mCurr.hasNext()) {
            // the current sequence is exhausted, move on to the next non-empty one
            while(mValues.hasNext() && (mCurr == null || !mCurr.hasNext())) {
                mCurr = mValues.next().iterator();
            }

            if (mCurr == null || !mCurr.hasNext()) {
                return endOfData();
            }
        }

        return mCurr.next();
    }
}
