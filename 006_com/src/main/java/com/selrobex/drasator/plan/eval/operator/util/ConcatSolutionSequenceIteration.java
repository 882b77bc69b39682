package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Iterator;

/**
 * Chains the iterations of several sequences in order, skipping empty ones.
 */
public final class ConcatSolutionSequenceIteration extends AbstractIteration<Solution, OperatorException> {

    /**
     * The current value being iterated
     */
    private Iteration<Solution, OperatorException> mCurr = null;

    /**
     * The remaining Sequences to concat
     */
    private final Iterator<? extends SolutionSequence> mValues;

    public ConcatSolutionSequenceIteration(final Iterator<? extends SolutionSequence> theValues) {
        mValues = theValues;
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Have we not yet opened or finished the current iteration?
        if (mCurr == null || !mCurr.hasNext()) {

            // Advance the values iteration until we have no more values to iterate or a value that we have values from it
            while (mValues.hasNext() && (mCurr == null || !mCurr.hasNext())) {
                // A sequence's iteration is opened only once the previous one is drained.
                if (mCurr != null) {
                    mCurr.close();
                }
                mCurr = mValues.next().iteration();
            }

            // Reached when every sequence is used up, or when there were none.
            if (mCurr == null || !mCurr.hasNext()) {
                return endOfData();
            }
        }

        return mCurr.next();
    }

    @Override
    public void close() throws OperatorException {
        super.close();
        if (mCurr != null) {
            mCurr.close();
        }
    }
}
