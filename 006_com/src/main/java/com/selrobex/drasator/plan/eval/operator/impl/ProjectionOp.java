/*
 * Applies every projection expression to each input solution, so one input can yield up to one
 * output per expression. All outputs are written into one reused solution through mValueSolution.
 * Outputs already produced for the previous input solution are suppressed. The sort type is taken
 * unchanged from the argument.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

/**
 * Projection operator
 *
 */
final class ProjectionOp extends AbstractUnaryOperator implements ProjectionOperator {

    /**
     * The projection
     */
    private final Projection mProjection;

    /**
     * The current iterator over the projection
     */
    private Iterator<ProjectionExpression> mCurrProjIter = null;

    /**
     * The current solution
     */
    private Solution mSoln = null;

    /**
     * Pairs the current input solution with the mappings, so that expressions can read from it
     * while writing into mSoln.
     */
    private final ValueSolution mValueSolution;

    /**
     * Copies of the outputs produced for the previous input solution; only these are checked for
     * duplicates, not any earlier ones.
     */
    private Set<Solution> mLastReturned;

    /**
     * Copies of the outputs produced so far for the current input; this set becomes mLastReturned
     * when the next input is read.
     */
    private Set<Solution> mCurrReturned;

    ProjectionOp(ExecutionContext theIndex, Operator theArg, Projection theProj) {
        super(theIndex, theArg, theArg.getSortType());
        mProjection = theProj;
        mValueSolution = new ValueSolution(null, null);
        mCurrProjIter = Iterators.emptyIterator();

        mLastReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
        mCurrReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
    }

    /**
     * @return the projection
     */
    @Override
    public Projection getProjection() {
        return mProjection;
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
        while (true) {

            if (mCurrProjIter.hasNext()) {
                ProjectionExpression aExpr = mCurrProjIter.next();

                // Every expression writes into the same mSoln, so a caller that keeps a returned
                // solution must copy it before calling again.
                aExpr.apply(mValueSolution, mSoln);

                // A copy is stored because the next expression overwrites mSoln. If input A
                // projects to {x=1} and input B also projects to {x=1}, B's output is skipped. Two
                // identical outputs from the same input are both returned.
                mCurrReturned.add(mSoln.copy());

                // skip the solution if it was already returned for the previous input solution
                if (!mLastReturned.contains(mSoln)) {
                    return mSoln;
                }
            }
            else {

                while (true) {
                    if (getArg().hasNext()) {
                        Solution aLastSoln = getArg().next();

                        // The sets rotate even for an input that is skipped below, so the input
                        // after a zero-multiplicity one sees an empty duplicate set.
                        mLastReturned = mCurrReturned;
                        mCurrReturned = Sets.newHashSetWithExpectedSize(mProjection.size());

                        if (aLastSoln.getMultiplicity() == 0) {
                            // there are no results for this solution, ignore it
                            continue;
                        }

                        if (mSoln == null) {
                            // The output object is created once, as a copy of the first non-empty
                            // input with its bindings cleared, and is reused for every output.
                            mSoln = aLastSoln.copy();
                            mSoln.clear();
                        }

                        mValueSolution.set(aLastSoln, getMappings());

                        // A fresh iterator restarts the expressions for this input; the outer loop
                        // then evaluates them one per pass.
                        mCurrProjIter = mProjection.iterator();

                        break;

                    }
                    else {
                        return endOfData();
                    }
                }
            }
        }
    }
}
