/*
 * Removes from the left argument's stream every solution that is compatible with at least one
 * right solution over the shared variables. On the first computeNext call the right argument is
 * drained into an immutable set of copies. Later calls reuse that set and only pull from the left
 * argument, so the right input is read at most once. Compatibility needs each variable bound on
 * both sides to match, and at least one such variable must exist.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Value;

/**
 * Slow implementation of the minus operator.
 *
 */
final class SlowMinusOp extends AbstractBinaryOperator implements MinusOperator {
    /**
     * the solutions of the right argument, collected on first use
     */
    private Set<Solution> mRight;

    /** variables to be considered when checking for compatibility */
    private Collection<Integer> mSharedVars;

    protected SlowMinusOp(ExecutionContext theConnection, Operator theLeft, Operator theRight, Collection<Integer> theShared) {
        super(theConnection, theLeft, theRight);

        mSharedVars = theShared;
    }

    @Override
    public String toString() {
        return "Minus";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // mRight is null only before the first call; once built, even as an empty set, the right
        // argument is not read again.
        if (mRight == null) {
            // With no shared variables no pair can be compatible, since isCompatibleWith needs at
            // least one shared bound variable. So the right argument is not read, and every left
            // solution with nonzero multiplicity passes through.
            if (mSharedVars.isEmpty()) {
                mRight = ImmutableSet.of();
            }
            else {
                ImmutableSet.Builder<Solution> aBuilder = ImmutableSet.builder();
                while (getRightArg().hasNext()) {
                    Solution aRight = getRightArg().next();
                    if (aRight.getMultiplicity() > 0) {
                        // Solutions with multiplicity zero or below are left out; each kept one is
                        // copied before it goes into the set.
                        aBuilder.add(aRight.copy());
                    }
                }
                mRight = aBuilder.build();
            }
        }

        while (getLeftArg().hasNext()) {
            Solution aSoln = getLeftArg().next();
            // Zero-multiplicity left solutions are dropped without being tested or emitted.
            if (aSoln.getMultiplicity() == 0) {
                continue;
            }

            boolean compatible = false;
            // Each left solution is checked against the right solutions until the first compatible
            // one is found, so the cost grows with the product of both sizes.
            for (final Solution aRight : mRight) {
                if (isCompatibleWith(aRight, aSoln, mSharedVars)) {
                    compatible = true;
                    break;
                }
            }

            if (!compatible) {
                return aSoln;
            }
        }

        return endOfData();
    }

    private boolean isCompatibleWith(Solution theRight, Solution theLeft, Collection<Integer> theVars) {
        // A value of 0 counts as unbound and is ignored. Example with shared vars {1,2}: right
        // (_,5,0) and left (_,5,7) agree on var 1, and var 2 is unbound on the right, so they are
        // compatible and the left is removed. Left (_,0,7) has no var bound on both sides with
        // that right, so it is not compatible and is kept.
        boolean atLeastOneCompatible = false;
        for (int aVar : theVars) {
            long r = theRight.get(aVar);
            long l = theLeft.get(aVar);
            if (r != 0 && l != 0) {
                if (r != l) {
                    return false;
                }
                atLeastOneCompatible = true;
            }
        }

        return atLeastOneCompatible;
    }

    /**
     * Looks up each column's id in the dictionary and joins the values with ", ", writing "null"
     * for any null value.
     */
    private String debug(Solution theSolution, MappingDictionary theMappings) {
        List<Value> l = Lists.newArrayList();
        for (int i = 0; i < theSolution.size(); i++) {
            l.add(theMappings.getValue(theSolution.get(i)));
        }

        return Joiner.on(", ").useForNull("null").join(l);
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
