/*
 * Yields the run of consecutive solutions from an underlying iteration that share one value in a
 * given column, starting from a solution the caller already holds. fixValue() sets the column and
 * the value and makes that solution pending. hasNext() pulls further solutions until one differs,
 * keeps that one as last(), and reports each solution and the end of the group to an
 * IterationListener.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIteration;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;

import java.util.NoSuchElementException;

class SimpleEquiJoinKeyIteration implements SolutionEquiJoinKeyIteration, ResetableSolutionIteration {

    private final SolutionIteration mIteration;

    private long mFixedValue;
    private int mKey;
    private Solution mCurrent;
    private Solution mLast;
    private IterationListener mListener;

    SimpleEquiJoinKeyIteration(SolutionIteration theOperator) {
        // The default listener ignores both events.
        this(theOperator, new IterationListener() {
            public void notifyNext(Solution theNext) {
            }

            public void notifyEnd(Solution theNextAfterLast) {
            }
        });
    }

    SimpleEquiJoinKeyIteration(SolutionIteration theOperator, IterationListener theListener) {
        mIteration = theOperator;
        mListener = theListener;
    }

    public SolutionEquiJoinKeyIteration fixValue(final int theKey, final Solution theCurrent) {
        // Clearing mLast reopens the iteration, since a non-null mLast makes hasNext() answer
        // false.
        mLast = null;
        mKey = theKey;
        mCurrent = theCurrent;
        mFixedValue = mCurrent.get(mKey);
        recordNext(mCurrent);
        return this;
    }

    public void close() throws OperatorException {
        // Only the pending solution is dropped; the underlying iteration is not closed here.
        mCurrent = null;
    }

    @Override
    public boolean hasNext() throws OperatorException {

        if (mCurrent != null) {
            return true;
        }
        else if (mLast != null) {
            return false;
        }
        else if (mIteration.hasNext()) {
            Solution aNext = mIteration.next();
            // Example: fixValue(0, (3,a)) with underlying (3,b), (4,c) returns (3,a), then (3,b)
            // from next(). The following hasNext() reads (4,c), keeps it as last() and returns
            // false.
            if (aNext.get(mKey) != mFixedValue) {
                mLast = aNext;
                mListener.notifyEnd(aNext);
                return false;
            }
            recordNext(aNext);
            return true;
        }
        else {
            // On exhaustion no solution ends the group, so last() stays null.
            mListener.notifyEnd(null);
            return false;
        }
    }

    void recordNext(Solution theSolution) {
        mCurrent = theSolution;
        mListener.notifyNext(theSolution);
    }

    public Solution next() throws OperatorException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Solution aTmp = mCurrent;
        mCurrent = null;
        return aTmp;
    }

    /**
     * peek() never pulls from the underlying iteration; it returns null until hasNext() or
     * fixValue() has made a solution pending.
     */
    public Solution peek() {
        return mCurrent;
    }

    public Solution last() {
        return mLast;
    }

    public SortType getSortType() {
        return mIteration.getSortType();
    }

    @Override
    public void reset() throws OperatorException {
        // Cannot reset mIteration as is
    }
}
