/*
 * Runs a nested-loop minus. Each left solution is returned only if no right solution is compatible
 * with it on the shared variables. The right operand is reset and scanned again for every left
 * solution. With no shared variables, the right side is treated as empty and every left solution
 * passes through.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Collections;

/**
 * A nested loop implementation of a minus operator.
 */
final class SlowMinusOp extends AbstractBinaryOperator implements MinusOperator {

    private Iterable<Solution> mRight;

    private Collection<Integer> mSharedVars;

    protected SlowMinusOp(final ExecutionContext theConnection, final Operator theLeft, final Operator theRight, final Collection<Integer> theShared) {
        super(theConnection, theLeft, theRight);
        mSharedVars = theShared;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BinaryOperator copyForArguments(Operator theLeft, Operator theRight) {
        return new SlowMinusOp(mExecutionContext, theLeft, theRight, mSharedVars);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Minus";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        // initialize right hand side tree
        if (mRight == null) {
            // Each iterator() call resets the right operand, so every left solution is checked
            // against the full right side. With no shared variables no pair could be compatible,
            // so the right side is not evaluated at all.
            mRight = mSharedVars.isEmpty() ? Collections.emptySet() : () -> {
                getRightArg().reset();
                return getRightArg();
            };
        }

        while (getLeftArg().hasNext()) {

            Solution aSoln = getLeftArg().next();

            // Iterators.any stops at the first compatible right solution.
            final boolean compatible = Iterators.any(mRight.iterator(), theRight ->
                isCompatibleWith(theRight, aSoln, mSharedVars)
            );

            if (!compatible) {
                return aSoln;
            }
        }

        return endOfData();
    }

    /**
     * Return true if these two nodes are compatible on the common values; this is not the same as !incompatible :)
     */
    private boolean isCompatibleWith(final Solution theRight, final Solution theLeft, final Collection<Integer> theVars) {
        // For example, with shared variables {1,2}, a left {1→7, 2→0} and a right {1→7, 2→9} are
        // compatible: variable 2 is unbound on the left and is skipped, and variable 1 matches. A
        // right {1→8} is not compatible. If no shared variable is bound on both sides, the result
        // is false, so that left solution is kept.
        boolean atLeastOneCompatible = false;
        for (final int aVar : theVars) {
            final long r = theRight.get(aVar);
            final long l = theLeft.get(aVar);

            if (r != 0 && l != 0) {
                if (r != l) {
                    return false;
                }
                atLeastOneCompatible = true;
            }
        }
        return atLeastOneCompatible;
    }

    @Override
    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }
}
