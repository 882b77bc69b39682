/*
 * Scans the context index, order C, and produces one solution per context, with the entry's count
 * as its multiplicity. A single mutable Solution is filled and returned on each step. The context
 * variable is set only when the context term is a variable, and the output is then sorted by that
 * variable. Named graph ids, if given, are passed to the IteratorBuilder to pick the contexts.
 * skipTo moves the underlying SkippingIterator using a reusable context key.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableContextCount;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;

final class ContextIndexScan extends AbstractScanOperator {

	private final QueryTerm mContext;
	private final SkippingIterator<ContextCount> mIter;
	private Set<Integer> mVars;
	private final long[] mNamedGraphs;
	private final boolean mSetContext;

	private final Solution solution;
	private final MutableContextCount mSkipTarget;

	ContextIndexScan(final ExecutionContext theIndex,
	                 final IndexOrder theOrder,
	                 final QueryTerm theContext,
	                 final long[] theNamedGraphs) throws OperatorException {
		// The output is sorted only by a variable context. A null or constant context gives
		// UNSORTED.
		super(theIndex, (theContext != null && !theContext.isConstant())
		                ? SortType.by(theContext.getName())
		                : SortType.UNSORTED);

		// Any other index order is rejected with IllegalArgumentException.
		Preconditions.checkArgument(theOrder == IndexOrder.C); // only the context order is supported

		this.mContext = theContext;
		this.mNamedGraphs = theNamedGraphs;
		// Same test as the sort type and getVars, so the solution is written only for a variable
		// context.
		this.mSetContext = mContext != null && !mContext.isConstant();

		// Reused on every skipTo, where only its context is changed.
		mSkipTarget = ContextCounts.mutable(0L, -1L);
		// One solution object is shared by all results, so each computeNext or skipTo overwrites
		// the one returned before.
		solution = mExecutionContext.getSolutionFactory().variables(getVars()).newSolution();
		// Counts are requested only when the reader offers the C order.
		mIter = IteratorBuilder.create(getReader(), IndexOrder.C,
		                               getReader().getOrders().contains(IndexOrder.C)
		                               ? IteratorBuilder.CountsRequired.Yes
		                               : IteratorBuilder.CountsRequired.No)
		                       .contexts(mNamedGraphs)
		                       .iterator();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public QueryTerm getSubject() {
		return null;
	}

	@Override
	public QueryTerm getPredicate() {
		return null;
	}

	@Override
	public QueryTerm getObject() {
		return null;
	}

	@Override
	public QueryTerm getContext() {
		return mContext;
	}

	@Override
	public long[] getNamedGraphs() {
		return mNamedGraphs;
	}

	@Override
	public IndexOrder getIndexOrder() {
		return IndexOrder.C;
	}

	@Override
	public String toString() {
		return "ContextIndexScan(" + (mContext == null ? "" : ", " + mContext) + ")";
	}

	@Override
	public Set<Integer> getVars() {
		// Computed on first call and cached. The constructor calls this before mContext is
		// assigned, via the solution factory setup.
		if (mVars == null) {
			if (mContext != null && !mContext.isConstant()) {
				mVars = Collections.singleton(mContext.getName());
			}
			else {
				mVars = Collections.emptySet();
			}
		}

		return mVars;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();
		if (!mIter.hasNext()) {
			return endOfData();
		}
		return convertToSolution(mIter.next());
	}

	@Override
	protected Solution computeSkipTo(final Solution theTarget) throws OperatorException {
		// Reads the context variable from the target, so mContext must be a non-null variable
		// whose name is bound in theTarget.
		mSkipTarget.setContext(theTarget.get(mContext.getName()));
		final ContextCount aCount = mIter.skipTo(mSkipTarget);
		// A null from the iterator means no context at or past the target, which ends the scan.
		return aCount == null ? endOfData() : convertToSolution(aCount);
	}

	protected Solution convertToSolution(final ContextCount theCount) throws OperatorException {
		if (mSetContext) {
			solution.set(mContext.getName(), theCount.getContext());
		}
		// The count becomes the multiplicity, so one solution can stand for several rows.
		solution.setMultiplicity(theCount.getCount());
		return solution;
	}

	@Override
	public void close() {
		super.close();

		// The index iterator is closed after the base operator.
		mIter.close();
	}

	protected void performReset() throws OperatorException {
		// Restarts the index iterator so the scan can be replayed.
		mIter.reset();
	}
}
