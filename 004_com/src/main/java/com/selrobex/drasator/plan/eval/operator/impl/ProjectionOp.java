/*
 * Applies every projection expression to each input solution, producing one output per expression.
 * It drops any output equal to one produced for the immediately preceding input. Outputs are
 * written into one reused mSolution. Copies are kept in mCurrReturned, which becomes mLastReturned
 * when the next input is read.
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
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

final class ProjectionOp extends AbstractProjectionOp {
    /**
     * Expressions still to apply to the current input; it starts empty so the first call reads an
     * input.
     */
    private Iterator<ProjectionExpression> mCurrProjIter = null;
    private Set<Solution> mLastReturned;
    private Set<Solution> mCurrReturned;

    ProjectionOp(ExecutionContext theIndex, Operator theArg, Projection theProj, SortType theSortType) {
        super(theIndex, theArg, theProj, theSortType);
        mCurrProjIter = ImmutableSet.<ProjectionExpression>of().iterator();
        mLastReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
        mCurrReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
    }

    /**
     * Same as the other constructor, but the sort type is taken from the argument.
     */
    ProjectionOp(ExecutionContext theIndex, Operator theArg, Projection theProj) {
        super(theIndex, theArg, theProj, theArg.getSortType());
        mCurrProjIter = ImmutableSet.<ProjectionExpression>of().iterator();
        mLastReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
        mCurrReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
    }

    @Override
    public String toString() {
        return "Projection(" + mProjection + ")";
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Consider sorting by constant projection to minimise re-checking
        for (;;) {
            while (mCurrProjIter.hasNext()) {
                ProjectionExpression aExpr = mCurrProjIter.next();
                aExpr.apply(mValueSolution, mSolution);
                // A copy is stored because the next expression overwrites mSolution.
                mCurrReturned.add(mSolution.copy());

                // Skip solutions already returned for the previous input solution
                if (mLastReturned.contains(mSolution)) {
                    continue;
                }
                return mSolution;
            }
            if (!getArg().hasNext())
                return endOfData();

            // Example: inputs give {x, y} then {x, z}; for the second input x is found in
            // mLastReturned and skipped, and z is returned. Only the previous input is checked, so
            // repeats from older inputs pass.
            Solution aLastSoln = getArg().next();

            // Swap the old return set with the new
            mLastReturned = mCurrReturned;
            mCurrReturned = Sets.newHashSetWithExpectedSize(mProjection.size());

            // mValueSolution holds the input mapped through getMappings and stays fixed while the
            // expressions for it are applied.
            mValueSolution.set(aLastSoln, getMappings());
            mCurrProjIter = mProjection.iterator();
        }
    }

    /**
     * Clearing both sets and the expression iterator makes the next call start from a fresh input.
     */
    protected void performReset() throws OperatorException {
        super.performReset();
        mLastReturned.clear();
        mCurrReturned.clear();
        mCurrProjIter = ImmutableSet.<ProjectionExpression>of().iterator();
    }

}
