/*
 * Adapts a streaming query result into a solution iterator. Each computeNext pulls one row, clears
 * a single reused solution and lets the subclass fill it from the row. Because the same object is
 * returned every time, callers must copy a solution they need after advancing. Closing marks the
 * iterator released and closes the underlying result.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;

import java.util.Set;

/**
 * Converts the specified query result into a solution iterator
 */
public abstract class ResultsToSolutionIterator<T, RS extends QueryResult<T>> extends AbstractIterator<Solution> implements SolutionIterator<Solution>, CloseableIterator<Solution> {

	protected final ExecutionContext mExecutionContext;

	private final RS mResult;

	protected final PlanVarInfo mVarInfo;

	private final Solution mSolution;

	public ResultsToSolutionIterator(final ExecutionContext theExecutionContext,
	                                 final RS theResult,
	                                 final PlanVarInfo theVarInfo,
	                                 final Set<Integer> theVars) {
		mExecutionContext = theExecutionContext;
		mResult = theResult;
		mVarInfo = theVarInfo;
        // Built once over the given variables and reused for every row.
        mSolution = theExecutionContext.getSolutionFactory().variables(theVars).newSolution();
        // Paired with markReleased in close.
        Disposables.markCreated(this);
	}

	@Override
	public void close() throws OperatorException {
        Disposables.markReleased(this);
		mResult.close();
	}

	protected abstract void populateSolution(final Solution theSoln, final T theData);

	@Override
	protected Solution computeNext() throws OperatorException {
		try {
			// A QueryExecutionFailure from hasNext or next is rethrown as OperatorException; once
			// rows run out, endOfData ends iteration.
			if (mResult.hasNext()) {
				final T aSet = mResult.next();
				mSolution.clear();
                populateSolution(mSolution, aSet);
				return mSolution;
			}
		}
		catch (QueryExecutionFailure e) {
			throw new OperatorException(e);
		}

		return endOfData();
	}

	@Override
	public SortType getSortType() {
		// Rows are reported as unsorted whatever order the result delivers them in.
		return SortType.UNSORTED;
	}
}
