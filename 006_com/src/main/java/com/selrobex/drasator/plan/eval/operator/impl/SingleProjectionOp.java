/*
 * Projects each solution of its argument through a single projection expression, writing into one
 * output solution that is reused. The constructor picks the expression. It uses the first
 * expression of the projection, or, if the projection is empty, one covering all variables of the
 * argument, or none when there are no variables. computeNext skips solutions with zero
 * multiplicity, copies the multiplicity, and applies the expression through mValueSolution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OpVarsCollector;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Collection;

final class SingleProjectionOp extends AbstractUnaryOperator
        implements ProjectionOperator {
    private final Projection mProjection;
    private final ProjectionExpression mProj;

    /**
     * Made lazily from the first input and then reused, so each call overwrites the solution
     * returned by the previous one; callers that keep a result must copy it.
     */
    private Solution mCurrSolution = null;

    private final ValueSolution mValueSolution;

    SingleProjectionOp(final ExecutionContext theIndex,
                       final Operator theArg,
                       final Projection theProj) {
        // The argument's sort order is kept only when its single sort key is among the projected
        // variables; otherwise the output is unsorted.
        super(theIndex, theArg,
             theProj.getProjectedVariables().contains(theArg.getSortType().getSingleSortKey()) ? theArg.getSortType() : SortType.UNSORTED);

        Preconditions.checkArgument(!theProj.isMultiplexed(), "Cannot use the single projection with a multiplex projection, the results will be incorrect");

        mProjection = theProj;

        // Only the first expression of a non-empty projection is applied.
        if(!Iterables.isEmpty(theProj)) {
            mProj = Iterables.getFirst(theProj, null);
        }
        else {
            // An empty projection falls back to every variable the argument uses; with no
            // variables at all, mProj stays null.
            Collection<Integer> aAllVars = OpVarsCollector.getAllVars(theArg);

            mProj = !aAllVars.isEmpty()
                    ? ProjectionExpression.of(aAllVars)
                    : null;
        }

        mValueSolution = new ValueSolution(null, null);
    }

    @Override
    public Projection getProjection() {
        return mProjection;
    }

    @Override
    public String toString() {
        return "Projection(" + mProjection + ")";
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        while (getArg().hasNext()) {
            final Solution aSoln = getArg().next();
            // Solutions with zero multiplicity are dropped without producing output.
            if (aSoln.getMultiplicity() != 0) {
                if (mCurrSolution == null) {
                    mCurrSolution = aSoln.copy();
                    // The output solution is built as a copy of the first input and then cleared.
                    mCurrSolution.clear();
                }
                // Set the multiplicity of the solution.
                mCurrSolution.setMultiplicity(aSoln.getMultiplicity());
                if(mProj != null) {
                    // The shared value view is rebound to the current input and mappings before
                    // each application.
                    mValueSolution.set(aSoln, getMappings());

                    mProj.apply(mValueSolution, mCurrSolution);

                    return mCurrSolution;
                }
                else {
                    // With no expression, the output carries only the multiplicity.
                    return mCurrSolution;
                }
            }
        }

        return endOfData();
    }
}
