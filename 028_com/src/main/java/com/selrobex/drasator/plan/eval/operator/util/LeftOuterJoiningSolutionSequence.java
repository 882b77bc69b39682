/*
 * Computes a left outer join of two solution sequences once, on first demand, and caches it as an
 * immutable set for contains and iteration. Each left solution is joined with every right one, and
 * a joined pair is kept only if the optional condition, evaluated against the dictionary, is true.
 * A left solution that keeps no pair is added unchanged. isEmpty and close go straight to the
 * operands, and size stays -1 until the join has been computed.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.collect.ImmutableSet;

public final class LeftOuterJoiningSolutionSequence implements SolutionSequence {

    private final SolutionSequence mLeft;
    private final SolutionSequence mRight;
    private final Expression mCondition;
    private final MappingDictionary mDict;

    private ImmutableSet<Solution> mJoinResult = null;

    public LeftOuterJoiningSolutionSequence(SolutionSequence theLeft, SolutionSequence theRight, MappingDictionary theDict, Expression theCondition) {
        mLeft = theLeft;
        mRight = theRight;
        mCondition = theCondition;
        mDict = theDict;
    }

    /**
     * The joined solution is wrapped in a ValueSolution so the expression can resolve values
     * through mDict. The result is the expression's effective boolean value. With no condition,
     * every joined solution passes.
     */
    protected final boolean canAdd(Solution theSoln) {
        if (mCondition == null) {
            return true;
        }
        else {
            try {
                return EvalUtil.ebv(mCondition.evaluate(new ValueSolution(theSoln, mDict)));
            }
            catch (ExpressionEvaluationException e) {
                // a condition that fails to evaluate counts as false
                return false;
            }
        }
    }

    /**
     * Cost follows the same nested loop as an inner join: the right operand is iterated once per
     * left solution.
     */
    private ImmutableSet<Solution> getJoinResult() throws OperatorException {
        if (mJoinResult != null) {
            return mJoinResult;
        }

        ImmutableSet.Builder<Solution> aJoinResultBuilder = ImmutableSet.builder();
        // an empty right side still keeps every left solution
        if (mLeft.isEmpty()) {
            mJoinResult = aJoinResultBuilder.build();
            return mJoinResult;
        }

        Solution aSoln = null;

        // This is a very very naive approach.
        Iteration<Solution, OperatorException> aLeftIter = mLeft.iteration();

        try {
            while (aLeftIter.hasNext()) {

                Solution aLeft = aLeftIter.next();

                if (aSoln == null) {
                    aSoln = aLeft.copy();
                    aSoln.clear();
                }

                // Tracks whether this left solution produced any accepted joined row. A pair
                // rejected by the condition does not count as a match.
                boolean aLeftAdded = false;

                Iteration<Solution, OperatorException> aRightIter = mRight.iteration();

                try {
                    while (aRightIter.hasNext()) {
                        Solution aRight = aRightIter.next();

                        // solutions with zero multiplicity are skipped
                        if (aLeft.getMultiplicity() != 0 && aRight.getMultiplicity() != 0) {
                            if (aSoln.join(aLeft, aRight)) {
                                if (mCondition == null || canAdd(aSoln)) {
                                    aJoinResultBuilder.add(aSoln.copy());
                                    aLeftAdded = true;
                                }
                            }
                        }
                    }
                }
                finally {
                    aRightIter.close();
                }

                // Example: take left {a, b}, where only a joins with a right solution under the
                // condition. The result holds a's joined rows plus b itself. A left solution with
                // zero multiplicity never sets the flag, so it is kept unchanged. The original
                // object is stored here, not a copy.
                if (!aLeftAdded) {
                    aJoinResultBuilder.add(aLeft);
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
    public void close()
            throws OperatorException {
        try {
            mLeft.close();
        }
        finally {
            // The right operand is closed even when closing the left one throws.
            mRight.close();
        }
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        return getJoinResult().contains(theSolution);
    }

    @Override
    public boolean isEmpty() {
        // Answers from the left operand without computing the join, since any left solution yields
        // output.
        return mLeft.isEmpty();
    }

    @Override
    public long size() {
        return mJoinResult == null ? -1 : mJoinResult.size();
    }

    @Override
    public Iteration<Solution, OperatorException> iteration()
            throws OperatorException {
        return Iterations.toIteration(getJoinResult().iterator());
    }
}
