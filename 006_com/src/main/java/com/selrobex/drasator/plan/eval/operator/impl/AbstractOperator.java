/*
 * Base for query operators. Each operator is an iteration of Solution values that can skip ahead,
 * and it can reach the execution context's connection, index reader and dictionary. The comparator
 * for skipping comes from a SolutionComparator over the sort type's single sort key. Cancellation
 * is cooperative: cancel only records a flag and a cause, and evaluation stops when a subclass
 * calls checkCanceled, which then throws.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIteration;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Preconditions;

import java.util.Comparator;

/**
 * <p>An abstract implementation of an operator which provides access to the necessary components for query evaluation.</p>
 */
public abstract class AbstractOperator extends AbstractSkippingIteration<Solution, OperatorException> implements Operator {

	/**
	 * The sort types used by the node.
	 */
	protected final SortType mSortType;

	/**
	 * Whether or not the iteration has been canceled
	 */
	private volatile boolean mCanceled = false;

	/**
	 * Cause of cancellation
	 */
	private String mCause;

	/**
	 * The execution context of the query
	 */
	protected final ExecutionContext mExecutionContext;

	public AbstractOperator(final ExecutionContext theExecContext, final SortType theSortType) {
		super(new SolutionComparator(theSortType.getSingleSortKey()));
		mExecutionContext = theExecContext;
		mSortType = theSortType;
	}

	protected ExecutionContext getExecutionContext() {
		return mExecutionContext;
	}

	protected ConnectableConnection getConnection() {
		return mExecutionContext.getConnection();
	}

	protected IndexReader getReader() {
		return mExecutionContext.getReader();
	}

	protected MappingDictionary getMappings() {
		return mExecutionContext.getMappings();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortType getSortType() {
		return mSortType;
	}

	@Override
	protected Solution computeSkipTo(final Solution theSolution) throws OperatorException {
		// Skipping relies on the output order, so an unsorted operator fails here with
		// IllegalStateException.
		Preconditions.checkState(mSortType.isSorted(), "Cannot skip in unsorted operators");

		Comparator<Solution> aComparator = comparator();

		Solution aSoln;

		// Pulls solutions in order until one has positive multiplicity and compares at or after
		// the target. For example, with target key 5 and a stream of 3, 5, 7, it returns the 5. It
		// returns null if the stream ends first.
		while ( (aSoln = computeNext()) != null) {

			// Solutions with multiplicity zero or below are consumed but never returned as the
			// skip target.
			if (aSoln.getMultiplicity() > 0) {
				if (aComparator.compare(aSoln, theSolution) >= 0) {
					break;
				}
			}
		}

		return aSoln;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancel(final String theCause) {
		// mCanceled is volatile, so a cancel issued from another thread is seen by the thread
		// running the operator on its next check.
		mCanceled = true;
		mCause = theCause;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCanceled() {
		return mCanceled;
	}

	/**
	 * With cause "timeout", the message reads "Query execution cancelled: timeout"; with no cause,
	 * only the first part is used.
	 */
	protected void checkCanceled() throws OperatorException {
		if (mCanceled) {
			String theMsg = "Query execution cancelled";

			if (mCause != null) {
				theMsg += ": " + mCause;
			}

			throw new OperatorException(theMsg);
		}
	}
}
