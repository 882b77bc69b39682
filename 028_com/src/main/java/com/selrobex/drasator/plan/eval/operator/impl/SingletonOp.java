/*
 * Produces exactly one solution and then ends; reset lets it produce that solution again. An empty
 * solution is handed out as the stored object itself and is cleared on reset. A non-empty one is
 * handed out as a copy. getVars reports only variables whose value ID is non-zero.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

/**
 * An implementation of a {@link com.selrobex.drasator.plan.eval.operator.SingletonOperator}.
 */
final class SingletonOp extends AbstractOperator implements SingletonOperator {

    /**
     * Cleared once the single solution has been returned and set again by performReset.
     */
    private boolean hasNext = true;

    private final Solution mSolution;

    /**
     * Computed once, so later changes to mSolution do not change how it is returned or reset.
     */
    private final boolean isEmpty;

    /**
     * Create a new SingletonOp
     *
     * @param theSolution the result for this operator
     */
    public SingletonOp(final ExecutionContext theExecContext, final Solution theSolution) {
        super(theExecContext, SortType.UNSORTED);
        mSolution = theSolution;
        isEmpty = theSolution.isEmpty();
    }

    @Override
    public String toString() {
        return "Singleton(" + mSolution + ")";
    }

    @Override
    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        if (!hasNext) {
            return endOfData();
        }

        hasNext = false;

        // The empty solution is shared with the consumer, while a non-empty one is copied so the
        // stored object is not the one handed out.
        return isEmpty
               ? mSolution
               : mSolution.copy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Solution getSolution() {
        return mSolution;
    }

    protected void performReset() throws OperatorException {
        hasNext = true;

        if (isEmpty) {
            // The empty solution went out directly and may have been filled in downstream, so
            // clearing it restores the empty state before the next pass.
            mSolution.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getVars() {
        if (isEmpty) {
            return Collections.emptySet();
        }
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        mSolution.forEach(theCursor -> {
            // A value ID of 0 counts as unbound here, as it does in the minus and comparator code.
            if (theCursor.valueID != 0) {
                aBuilder.add(theCursor.name);
            }
        });
        return aBuilder.build();
    }
}
