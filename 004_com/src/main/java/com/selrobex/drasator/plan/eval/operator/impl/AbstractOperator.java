/*
 * Base for operators as skipping iterators over Solutions, ordered by a SolutionComparator on the
 * sort type's single sort key. Subclasses get execution-context accessors, cooperative
 * cancellation through cancel and checkCanceled, and a collector that merges several exceptions
 * into one. The flag is volatile, so a cancel on one thread is seen by checkCanceled on another.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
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
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.mutable.Mutable;

public abstract class AbstractOperator extends AbstractSkippingIterator<Solution> implements Operator {

	/**
	 * Makes the exception thrown when a query's cancellation point is found cancelled, e.g. "Query execution
	 * cancelled: timeout" (no suffix for a null cause).
	 */
	public static final Function<String, OperatorException> CANCELLATION_THROWER = cause ->
			new OperatorException(cause != null ? "Query execution cancelled: " + cause : "Query execution cancelled");

	/**
	 * Fixed at construction and used both for the comparator key and for the sorted check in
	 * computeSkipTo.
	 */
	protected final SortType mSortType;
	private volatile boolean mCanceled = false;
	private String mCause;
	protected final ExecutionContext mExecutionContext;

	public AbstractOperator(ExecutionContext theExecContext, SortType theSortType) {
		super(new SolutionComparator(theSortType.getSingleSortKey()));
		mExecutionContext = theExecContext;
		mSortType = theSortType;
	}

	@Override
	public ExecutionContext getExecutionContext() {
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

	@Override
	public SolutionComparator comparator() {
		return (SolutionComparator) super.comparator();
	}

	@Override
	public final SortType getSortType() {
		return mSortType;
	}

	/**
	 * Return the next solution which is greater than or equal to the specified one
	 */
	@Override
	protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
		// Unsorted operators cannot skip and get an IllegalStateException here.
		Preconditions.checkState(mSortType.isSorted(), "Cannot skip in unsorted operators");
		Solution aSoln;
		Comparator<Solution> aComparator = comparator();
		// Linear scan: pulls solutions until one is not less than the target or computeNext
		// returns null. Example: a stream 1, 4, 7 with target 5 consumes 1 and 4 and returns 7.
		while ((aSoln = computeNext()) != null && aComparator.compare(aSoln, theSolution) < 0) {
			// continue
		}
		return aSoln;
	}

	@Override
	public void cancel(String theCause) {
		// Only records the request; work stops when a subclass next calls checkCanceled.
		mCanceled = true;
		mCause = theCause;
	}

	@Override
	public boolean isCanceled() {
		return mCanceled;
	}

	/**
	 * Check if execution has been cancelled, and throw a {@link OperatorException} if it is.
	 */
	protected void checkCanceled() throws OperatorException {
		// The message matches CANCELLATION_THROWER, e.g. cause "timeout" gives "Query execution
		// cancelled: timeout".
		if (mCanceled) {
			String theMsg = "Query execution cancelled";
			if (mCause != null) {
				theMsg += ": " + mCause;
			}
			throw new OperatorException(theMsg);
		}
	}

	@Override
	public String getCancellationCause() {
		return mCause;
	}

	/**
	 * Keeps the first exception in the container and adds later ones to it as suppressed. Example:
	 * e1 then e2 leaves e1 holding e2, so one throw reports both.
	 */
	Consumer<Exception> getExpressionClosureExceptionHandler(final Mutable<Exception> theContainer) {
		return e -> {
			if (theContainer.getValue() == null) {
				theContainer.setValue(e);
			} else {
				theContainer.getValue().addSuppressed(e);
			}
		};
	}
}
