/*
 * Yields the run of consecutive solutions from an underlying iteration that share one key value,
 * for use in an equi-join. fixValue seeds the run with a given solution and records its key value.
 * hasNext then pulls from the underlying iteration until a solution's key value differs. That
 * first differing solution is consumed from the underlying iteration, so callers see it only
 * through last() or the listener's notifyEnd. Each solution accepted into the run is reported
 * through notifyNext.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIteration;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;

class SimpleEquiJoinKeyIteration implements SolutionEquiJoinKeyIteration, ResetableSolutionIteration {

    private final SolutionIteration mIteration;

    private long mFixedValue;
    private int mKey;

    private Solution mCurrent;
    private Solution mLast;
    private IterationListener mListener;

    /**
     * Default listener that ignores all events.
     */
    SimpleEquiJoinKeyIteration(final SolutionIteration theOperator) {
        this(theOperator, new IterationListener() {
            @Override
            public void notifyNext(final Solution theNext) {
            }

            @Override
            public void notifyEnd(final Solution theNextAfterLast) {
            }
        });
    }

    SimpleEquiJoinKeyIteration(final SolutionIteration theOperator, final IterationListener theListener) {
        mIteration = theOperator;
        mListener = theListener;
    }

    @Override
    public SolutionEquiJoinKeyIteration fixValue(final int theKey, final Solution theCurrent) {
        // Clearing mLast reopens the iteration for the new run, and the seed becomes the first
        // solution returned.
        mLast = null;
        mKey = theKey;
        mCurrent = theCurrent;
        mFixedValue = theCurrent.get(mKey);

        recordNext(theCurrent);
        return this;
    }

    @Override
    public void close() throws OperatorException {
        mCurrent = null;
    }

    @Override
    public boolean hasNext() throws OperatorException {
        // A pending solution answers true without pulling, so repeated hasNext calls do not skip
        // solutions.
        if (mCurrent != null) {
            return true;
        }
        else if (mLast != null) {
            // The run has already ended at a differing solution, so nothing more is pulled until
            // fixValue is called again.
            return false;
        }
        else {
            if (mIteration.hasNext()) {
                final Solution aNext = mIteration.next();
                if (aNext.get(mKey) != mFixedValue) {
                    mLast = aNext;
                    mListener.notifyEnd(aNext);
                    return false;
                }
                else {
                    recordNext(aNext);
                    return true;
                }
            }
            else {
                // Null in notifyEnd tells the listener the underlying iteration is exhausted
                // rather than that the key changed.
                mListener.notifyEnd(null);
                return false;
            }
        }
    }

    void recordNext(final Solution theSolution) {
        mCurrent = theSolution;
        mListener.notifyNext(theSolution);
    }

    @Override
    public Solution next() throws OperatorException {
        // next does not pull: it hands over the pending solution, and returns null if hasNext did
        // not find one.
        final Solution aTmp = mCurrent;
        mCurrent = null;
        return aTmp;
    }

    public Solution peek() {
        return mCurrent;
    }

    @Override
    public Solution last() {
        return mLast;
    }

    @Override
    public SortType getSortType() {
        return mIteration.getSortType();
    }

    @Override
    public void reset() throws OperatorException {

    }
}
