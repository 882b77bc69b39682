/*
 * Walks a series of solution sequences one after another, yielding every solution of each before
 * moving to the next. Each sequence's iteration is opened only when needed, and the previous
 * iteration is closed when it is replaced.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Iterator;

/**
 * This provides a simple iteration whose implementation results in the 'concatenation' of multiple solution sequences.
 *
 */
public final class ConcatSolutionSequenceIteration extends AbstractIteration<Solution, OperatorException> {

    private Iteration<Solution, OperatorException> mCurr = null;

    private final Iterator<? extends SolutionSequence> mValues;

    public ConcatSolutionSequenceIteration(final Iterator<? extends SolutionSequence> theCurr) {
        super();
        mValues = theCurr;
    }

    protected Solution computeNext() throws OperatorException {
        // Moves on only when the current iteration is missing or exhausted. The loop skips empty
        // sequences, closing each one before replacing it.
        if(mCurr == null || !mCurr.hasNext()) {
            while (mValues.hasNext() &&
                   (mCurr == null || !mCurr.hasNext())) {
                if (mCurr != null) {
                    mCurr.close();
                }
                mCurr = mValues.next().iteration();
            }

            // Reached when no sequences were given or all remaining ones are empty. For example,
            // three empty sequences leave mCurr exhausted, so the iteration ends.
            if(mCurr == null || !mCurr.hasNext()) {
                return endOfData();
            }
        }


        return mCurr.next();
    }

    @Override
    public void close() throws OperatorException {
        // The last opened iteration is still held in mCurr, so it is closed along with this one.
        super.close();
        if (mCurr != null) {
            mCurr.close();
        }
    }
}
