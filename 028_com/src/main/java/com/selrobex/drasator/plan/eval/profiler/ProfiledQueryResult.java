/*
 * Base for query results that pass calls through to a wrapped result while counting each returned
 * item in the root profiler data of the given ProfilingResults. hasNext and close forward
 * unchanged; the plan and profiling results are kept for callers to read back.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.Plan;
import com.drasator.stark.query.QueryResult;

public abstract class ProfiledQueryResult<T, QR extends QueryResult<T>> implements QueryResult<T> {

	protected final Plan mPlan;
	protected final ProfilingResults mProfilingResult;
	private final RootProfilerData mRootData;
	protected final QR mQueryResult;

	public ProfiledQueryResult(Plan thePlan, ProfilingResults theProfilingResult, QR theQueryResult) {
		mPlan = thePlan;
		mProfilingResult = theProfilingResult;
		mRootData = theProfilingResult.getRootProfilerData();
		mQueryResult = theQueryResult;
	}

	public Plan getPlan() {
		return mPlan;
	}

	public ProfilingResults getProfilingResults() {
		return mProfilingResult;
	}

	@Override
	public void close() {
		mQueryResult.close();
	}

	@Override
	public boolean hasNext() {
		return mQueryResult.hasNext();
	}

	@Override
	public T next() {
		T next = mQueryResult.next();
		// Counted only after the wrapped next returns, so an item is counted once it has been
		// produced.
		mRootData.incResults();
		return next;
	}
}
