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

/**
 * A projection takes a list of {@link ProjectionExpression}s which are evaluated against a Solution, and
 * produces Solutions for each one. For example if the projection is (x+1) AS y, and the input Solutions
 * had a value for x of 3, the projection would produce a Solution with a variable y having a value of
 * 4. If the projection also had y AS y2, there would be another Solution in the output Iteration, with
 * y2 = y.
 */
final class ProjectionOp extends AbstractProjectionOp {

	/**
	 * Iterator over current projection list
	 */
	private Iterator<ProjectionExpression> mCurrProjIter = null;
	/**
	 * Last proj returned
	 */
	private Set<Solution> mLastReturned;
	/**
	 * Accumulates last returned proj for current sln
	 */
	private Set<Solution> mCurrReturned;

	ProjectionOp(final ExecutionContext theIndex, final Operator theArg, final Projection theProj, SortType theSortType) {
		super(theIndex, theArg, theProj, theSortType);
		// The empty iterator makes the first computeNext pull an input solution.
		mCurrProjIter = ImmutableSet.<ProjectionExpression>of().iterator();
        mLastReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
        mCurrReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
	}

    /**
     * Takes its sort type from the argument; copyForArgument uses this constructor.
     */
    ProjectionOp(final ExecutionContext theIndex, final Operator theArg, final Projection theProj) {
        super(theIndex, theArg, theProj, theArg.getSortType());
        mCurrProjIter = ImmutableSet.<ProjectionExpression>of().iterator();
        mLastReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
        mCurrReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
    }

    @Override
    public AbstractUnaryOperator copyForArgument(final Operator theArg) {
        return new ProjectionOp(mExecutionContext, theArg, mProjection);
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
				final ProjectionExpression aExpr = mCurrProjIter.next();
				aExpr.apply(mArgSolution, mSolution);

				// Avoid duplicates. We aim to only return the rows that differ
				// from the *last* set of results. This isn't strictly correct,
				// because there is no guarantee on the order of results, and
				// we don't pre-compute all the actual results and de-duplicate
				// them. Instead we eliminate rows that appear in two adjacent
				// sets, which generally solves the problem.
				// We maintain a hash set of the results from the current result
				// set (input solution), and we check the current result against
				// the hash set we computed previously. Note that multiple rows
				// in a result set can be identical.
                mCurrReturned.add(mSolution.copy());
				if (mLastReturned.contains(mSolution)) {
				    continue;
				} else {
					return mSolution;
				}
			}

			if (!getArg().hasNext()) {
				return endOfData();
			}

			mArgSolution = getArg().next();
			// Rows of the finished input become the set to compare against, and a fresh set
			// collects the new input's rows.
			mLastReturned = mCurrReturned;
            mCurrReturned = Sets.newHashSetWithExpectedSize(mProjection.size());
            mCurrProjIter = mProjection.iterator();
		}
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		// Cleared so that rows from before the reset do not suppress the first rows after it.
		mLastReturned.clear();
		mCurrReturned.clear();
		mCurrProjIter = ImmutableSet.<ProjectionExpression>of().iterator();
	}
}
