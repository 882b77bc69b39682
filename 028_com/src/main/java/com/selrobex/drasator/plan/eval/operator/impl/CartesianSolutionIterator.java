/*
 * Produces the joined combinations of a left-most iterator and a chain of resettable iterators,
 * nested like loops: the left-most is the outer loop and the last resettable iterator is the
 * innermost. Slot 0 of mSolutions holds the current left solution, and slot k holds its join with
 * one accepted solution from each of the first k resettable iterators, built by joiner k-1.
 * hasNext fills mNext by walking forward through the slots, resetting an exhausted iterator and
 * stepping back one slot to advance the one before it. next hands out mNext and clears it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

class CartesianSolutionIterator<S extends Solution> implements SolutionIterator<Solution> {

    protected SolutionIterator<? extends S> mLeftMost;
    protected ResetableSolutionIterator<? extends S>[] mIterations;
    private SolutionJoiner[] mJoiners;
    private final SolutionFactory<S> mFactory;
    /**
     * A slot is only valid while the slots before it stay unchanged; after backing up to an
     * earlier slot, every later slot is rebuilt on the way forward.
     */
    protected Solution[] mSolutions;
    private Solution mNext = null;
    private boolean mFirst = true;


    /**
     * Leaves mLeftMost and mIterations unset, so a caller using this form has to assign them and
     * call initCartesian before hasNext, which dereferences both.
     */
    CartesianSolutionIterator(SolutionFactory<S> theFactory) {
        mFactory = theFactory;
        Disposables.markCreated(this);
    }

    @SafeVarargs
    public CartesianSolutionIterator(SolutionFactory<S> theFactory,
                                     List<? extends Set<Integer>> theVarCollections,
                                     SolutionIterator<? extends S> theLeftMost,
                                     final ResetableSolutionIterator<? extends S>... theIterations) {
        mFactory = theFactory;
        mLeftMost = theLeftMost;
        mIterations = theIterations;
        initCartesian(theVarCollections);

        Disposables.markCreated(this);
    }

    /**
     * theVarCollections needs one entry per input, with the left-most first. Each joiner takes the
     * union of all earlier inputs' variables as its left side: for {a},{b},{c} the joiners are {a}
     * with {b} and {a,b} with {c}.
     */
    void initCartesian(List<? extends Set<Integer>> theVarCollections) {
        mSolutions = new Solution[mIterations.length + 1];
        mJoiners = new SolutionJoiner[mIterations.length];

        Set<Integer> aAccumulated = Sets.newHashSet(theVarCollections.get(0));
        for (int i = 1; i < mIterations.length + 1; i++) {
            mJoiners[i - 1] = mFactory.createSolutionJoiner(aAccumulated, theVarCollections.get(i));
            aAccumulated.addAll(theVarCollections.get(i));
        }

        startCartesian();
    }

    protected void startCartesian() {
        mFirst = true; // make sure we're at the beginning
    }

    @Override
    public void close() throws OperatorException {
        Disposables.markReleased(this);

        // Every input is registered so that all of them get closed even if one fails, and the
        // arrays are cleared so the closed inputs are no longer reachable from here.
        try (AutoCloser aCloser = AutoCloser.create()) {
            aCloser.register(mLeftMost);
            for (int i = 0; i < mIterations.length; i++) {
                aCloser.register(mIterations[i]);
                mIterations[i] = null;
                mSolutions[i] = null;
                mJoiners[i] = null;
            }
        } catch (Exception e) {
            Throwables.propagateIfPossible(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }

    @Override
    public boolean hasNext() {
        if (mNext != null) {
            return true;
        }
        if (mFirst) { // similar to .next() method but starting from theIndex - 1 in the tuple
            if (computeNextOutputSolution(-1)) { // it's the first one, we don't know if data was there
                mFirst = false;
                return true;
            } else {
                // no data at all
                return false;
            }
        } else {
            if (computeNextOutputSolution(mIterations.length - 1)) { // optimization to avoid recomputing all intermediate joins
                return true;
            }
            // exhausted: the held prefix is stale, so later calls must start from the left-most again
            mFirst = true;
            return false;
        }
    }

    /**
     * Starts by advancing the iterator at theStartIndex, where -1 means pulling a new left
     * solution. A match at slot i moves on to i+1; exhaustion resets iterator i and backs up to
     * i-1. Example with two resettable iterators: -1 pulls L1, slot 0 joins R1, slot 1 finds no
     * match and resets, so slot 0 tries R2. Returns false only when the left-most runs dry.
     */
    private boolean computeNextOutputSolution(int theStartIndex) throws OperatorException {
        int i = theStartIndex;
        while (true) {
            if (i == -1) { // it's time for the next iteration - get to the left-most
                if (!leftNext()) {
                    return false; // that's all, folks
                }
                i++;
                continue;
            }
            if (!joinable(mIterations[i], i + 1)) {
                mIterations[i].reset();
                i--;
                continue;
            }
            if (i == mIterations.length - 1) { // ready to return the output
                mNext = mSolutions[mSolutions.length - 1];
                return true;
            }
            i++;
        }
    }

    private boolean leftNext() throws OperatorException {
        if (mLeftMost.hasNext()) {
            mSolutions[0] = mLeftMost.next();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skips solutions that the joiner rejects with a null join; the first accepted one is stored
     * at slot theIndex, and the iterator stays positioned after it for the next advance.
     */
    private boolean joinable(SolutionIterator<? extends S> theIteration, int theIndex) throws OperatorException {
        Solution aPreviouslyJoined = mSolutions[theIndex - 1];
        SolutionJoiner aJoiner = mJoiners[theIndex - 1];
        while (theIteration.hasNext()) {
            final S aNext = theIteration.next();
            final Solution aJoined = aJoiner.join(aPreviouslyJoined, aNext);
            if (aJoined != null) {
                mSolutions[theIndex] = aJoined;
                return true;
            }
        }
        return false;
    }

    @Override
    public Solution next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return consumeNext();
    }

    private Solution consumeNext() {
        final Solution aTmp = mNext;
        mNext = null;
        return aTmp;

    }

    /**
     * The nested-loop order is not reported as sorted on any key.
     */
    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }


}
