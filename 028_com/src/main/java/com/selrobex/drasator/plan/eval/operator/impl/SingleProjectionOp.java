/*
 * Passes each solution of its argument through at most one ProjectionExpression and writes the
 * result into the inherited mSolution, which is reused for every output. The output carries the
 * input's multiplicity. The argument's sort type is kept only when its single sort key survives
 * the projection. skipTo uses a ConstantSkipping helper when one applies, and otherwise delegates
 * to the argument and projects what it returns.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Iterables;

/**
 * An operator used to project out variables resulting from the evaluation of a sub-expression based on the configuration
 * of a {@link Projection}.
 */
final class SingleProjectionOp extends AbstractProjectionOp {

    private final ProjectionExpression mProj;

    private final ConstantSkipping mConstantSkipping;

    SingleProjectionOp(final ExecutionContext theIndex, final Operator theArg, final Projection theProj, final SortType theSortType) {
        super(theIndex, theArg, theProj, theSortType);
        // getOnlyElement throws if the projection holds more than one expression. An empty
        // projection falls back to ProjectionExpression.of().
        mProj = theProj.size() > 0
           ? (ProjectionExpression) Iterables.getOnlyElement(theProj)
           : ProjectionExpression.of();
        // May be null, in which case computeSkipTo delegates to the argument instead.
        mConstantSkipping = ConstantSkipping.forProjection(theSortType, mProj, theArg);
    }

    /**
     * Create a new SingleProjectionOp
     *
     * @param theIndex the execution context
     * @param theArg   the argument to this operator
     * @param theProj  a projection configuration
     */
    SingleProjectionOp(final ExecutionContext theIndex, final Operator theArg, final Projection theProj) {
        // For example, an argument sorted on variable 5 keeps that sort type when 5 is projected,
        // and the result is UNSORTED when 5 is dropped.
        this(theIndex, theArg, theProj, theProj.getProjectedVariables()
                                          .contains(theArg.getSortType()
                                                          .getSingleSortKey())
                                        ? theArg.getSortType()
                                        : SortType.UNSORTED);
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        // Uses the three-argument constructor, so the sort type is worked out again from the new
        // argument.
        return new SingleProjectionOp(mExecutionContext, theArg, mProjection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Projection(" + mProjection + ")";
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
        if (!getArg().hasNext()) {
            return endOfData();
        }

        final Solution aSoln = getArg().next();

        return project(aSoln);
    }

    @Override
    protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {

        if (mConstantSkipping != null) {
            // special case of a projection on a constant var
            Solution result = mConstantSkipping.skipTo(this, theSoln);
            // A null from the helper means nothing remains at or after theSoln.
            return result == null
                   ? endOfData()
                   : result;
        }

        final Solution aSoln = (Solution) getArg().skipTo(theSoln);
        if (aSoln == null) {
            return endOfData();
        }
        return project(aSoln);
    }

    protected Solution project(final Solution theSoln) throws OperatorException {
        // Each call overwrites the same mSolution object, so a caller that keeps an earlier result
        // must copy it before asking for the next one.
        mSolution.setMultiplicity(theSoln.getMultiplicity());

        if (mProj == null) {
            return mSolution;
        }

        mProj.apply(theSoln, mSolution);

        return mSolution;
    }
}
