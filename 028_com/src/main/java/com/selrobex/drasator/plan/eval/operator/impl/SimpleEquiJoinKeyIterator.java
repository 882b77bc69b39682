/*
 * Yields the run of consecutive solutions from a wrapped iterator that share one variable's value.
 * fixValue must be called first: it sets the key variable, buffers the given solution as the first
 * element and takes its value as the fixed one. hasNext then pulls from the wrapped iterator while
 * values match. The first solution with a different value is consumed, kept as last() and reported
 * through notifyEnd, and exhaustion reports null. Each solution handed out is first reported
 * through notifyNext.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.NoSuchElementException;

/**
 * An equi-join key iterator.
 */
class SimpleEquiJoinKeyIterator implements SolutionEquiJoinKeyIterator, ResetableSolutionIterator<Solution> {

    private final SolutionIterator<Solution> mIteration;

    private long mFixedValue;

    private int mKey;

    private Solution mCurrent;

    private Solution mLast;

    private IterationListener mListener;

    /**
     * Uses a listener whose callbacks do nothing.
     */
    SimpleEquiJoinKeyIterator(final SolutionIterator theOperator) {
        this(theOperator, new IterationListener() {
            @Override
            public void notifyNext(final Solution theNext) {

            }

            @Override
            public void notifyEnd(final Solution theNextAfterLast) {

            }
        });
    }

    SimpleEquiJoinKeyIterator(final SolutionIterator theOperator, final IterationListener theListener) {
        mIteration = theOperator;
        mListener = theListener;
        // Paired with the release mark in close.
        Disposables.markCreated(this);
    }

    @Override
    public SolutionEquiJoinKeyIterator fixValue(final int theKey, final Solution theCurrent) {
        // UNKNOWN means the run is still open, so hasNext may read on. Null means the wrapped
        // iterator ran out, and any other value is the first solution after the run.
        mLast = UNKNOWN;
        mKey = theKey;
        mCurrent = theCurrent;
        // For example, if variable 3 holds 42 in theCurrent, the run continues only while later
        // solutions also hold 42 there.
        mFixedValue = mCurrent.get(mKey);
        recordNext(mCurrent);
        return this;
    }

    @Override
    public final void close() throws OperatorException {
        Disposables.markReleased(this);
        mCurrent = null;
    }

    @Override
    public boolean hasNext() throws OperatorException {
        // A buffered solution is reported without reading further, so repeated hasNext calls
        // consume nothing.
        if (mCurrent != null) {
            return true;
        }

        // here's the possible problem with this. It doesn't find missing "bookends"
        // it only gets the first empty one it finds in the iterator.
        // could we miss ones that leak over to another iterator?
        if (mLast != null && mLast != UNKNOWN) {
            return false;
        }
        if (mIteration.hasNext()) {
            final Solution aNext = mIteration.next();
            // The mismatching solution is already consumed from the wrapped iterator, so callers
            // reach it only through last().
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

        // Null is kept apart from UNKNOWN so that later calls know the source is exhausted.
        mLast = null;
        mListener.notifyEnd(null);
        return false;
    }

    void recordNext(final Solution theSolution) {
        mCurrent = theSolution;
        mListener.notifyNext(theSolution);
    }

    @Override
    public Solution next() throws OperatorException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final Solution aTmp = mCurrent;
        // Clearing the buffer makes the next hasNext pull a fresh solution.
        mCurrent = null;
        return aTmp;
    }

    /**
     * Returns null when nothing is buffered since the last next.
     */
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
