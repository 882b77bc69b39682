/*
 * Computes the natural join of two solution sequences once, on first demand, by pairing every left
 * solution with every right one. The result is cached as an immutable set, and contains, isEmpty
 * and iteration all read from that set. Until one of those calls has run, size reports -1 because
 * nothing has been computed yet.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.collect.ImmutableSet;

/**
 * An implementation of solution sequence that returns a result of joining the given operands
 */
public final class JoiningSolutionSequence implements SolutionSequence {

    /**
     * The left operand
     */
    private final SolutionSequence mLeft;

    /**
     * The right operand
     */
    private final SolutionSequence mRight;

    /**
     * The join result
     */
    private ImmutableSet<Solution> mJoinResult = null;

    /**
     * Creates a new sequence that represents a join between two operands
     *
     * @param theLeft  the left operand
     * @param theRight the right operand
     */
    public JoiningSolutionSequence(SolutionSequence theLeft, SolutionSequence theRight) {
        mLeft = theLeft;
        mRight = theRight;
    }

    /**
     * This is a nested-loop join: the right operand is iterated again for each left solution. For
     * example, 3 left and 4 right solutions give 12 join attempts and 3 passes over the right
     * side. The result is stored in mJoinResult, so later calls skip the work.
     */
    private ImmutableSet<Solution> getJoinResult() throws OperatorException {
        if (mJoinResult != null) {
            return mJoinResult;
        }

        ImmutableSet.Builder<Solution> aJoinResultBuilder = ImmutableSet.builder();
        // If either side is empty, no pair can exist, so an empty set is cached without opening
        // any iteration.
        if (mLeft.isEmpty() || mRight.isEmpty()) {
            mJoinResult = aJoinResultBuilder.build();
            return mJoinResult;
        }

        Solution aSoln = null;

        // This is a very very naive approach.
        Iteration<Solution, OperatorException> aLeftIter = mLeft.iteration();

        try {
            while (aLeftIter.hasNext()) {

                Solution aLeft = aLeftIter.next();

                // A single scratch solution receives every join and is reused for all pairs. It is
                // shaped by copying the first left solution and then clearing it.
                if (aSoln == null) {
                    aSoln = aLeft.copy();
                    aSoln.clear();
                }

                Iteration<Solution, OperatorException> aRightIter = mRight.iteration();

                try {
                    while (aRightIter.hasNext()) {
                        Solution aRight = aRightIter.next();

                        // solutions with zero multiplicity are skipped
                        if (aLeft.getMultiplicity() != 0 && aRight.getMultiplicity() != 0) {
                            if (aSoln.join(aLeft, aRight)) {
                                // The next join overwrites the scratch solution, so a copy is
                                // stored here. The set builder drops duplicates and keeps
                                // first-insertion order.
                                aJoinResultBuilder.add(aSoln.copy());
                            }
                        }
                    }
                }
                finally {
                    aRightIter.close();
                }
            }
        }
        finally {
            aLeftIter.close();
        }

        mJoinResult = aJoinResultBuilder.build();
        return mJoinResult;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        return getJoinResult().contains(theSolution);
    }

    @Override
    public boolean isEmpty() {
        try {
            return getJoinResult().isEmpty();
        }
        catch (OperatorException e) {
            // If computing the join fails, the sequence is reported as not empty. Nothing is
            // cached in that case, so a later call tries the computation again.
            return false;
        }
    }

    @Override
    public long size() {
        // This never triggers the join; -1 means the result has not been computed yet.
        return mJoinResult == null ? -1 : mJoinResult.size();
    }

    @Override
    public Iteration<Solution, OperatorException> iteration()
            throws OperatorException {
        return Iterations.toIteration(getJoinResult().iterator());
    }
}
