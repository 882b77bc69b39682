/*
 * Scans the context index order and yields one solution per context from the iterator built over
 * the named graphs, with the solution's multiplicity set to that context's count. When the context
 * variable has no value, each row writes its context into the variable's slot and the output is
 * declared sorted by that variable. A valued context is written once in the constructor. One
 * solution object is reused and overwritten on each step.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Iterates over the contexts in the database
 */
final class ContextIndexScan extends AbstractScanOperator {

	/**
	 * May be null, in which case no slot is written and no variables are reported.
	 */
	private final Variable mContext;

	private Iterator<ContextCount> mIter;

	private Collection<Integer> mVars;

	private final long[] mNamedGraphs;

	/**
	 * True only when a context variable is given without a value, i.e. when each row must write
	 * its context.
	 */
	private final boolean mSetContext;

	/**
	 * The single solution returned on every step; callers that keep a result must copy it.
	 */
	private final Solution solution;

	/**
	 * Constructor
	 *
	 * @param theIndex Where to find the data
	 * @param theOrder The index order
	 * @param theContext The context
	 * @param theNamedGraphs The active graphs
	 */
	ContextIndexScan(ExecutionContext theIndex, IndexOrder theOrder, Variable theContext, long[] theNamedGraphs) throws OperatorException {
		// Sorted by the context variable only when it is unbound; a constant or absent context
		// gives UNSORTED.
		super(theIndex, theContext != null && !theContext.hasValue() ? SortType.by(theContext.getName()) : SortType.UNSORTED);
		solution = theIndex.newSolution();
		// Only the context order is accepted; any other order makes Guava throw
		// IllegalArgumentException.
		Preconditions.checkArgument(theOrder == IndexOrder.C);
		mContext = theContext;
		mNamedGraphs = theNamedGraphs;
		mSetContext = mContext != null && !mContext.hasValue();
		// A constant context is written once here because computeNext never touches that slot when
		// mSetContext is false.
		if (mContext != null && mContext.hasValue() && Variable.isAddressableName(mContext.getName())) {
			solution.set(mContext.getName(), mContext.getIndex());
		}
		// The index iterator is opened during construction, so building the scan can already throw
		// OperatorException.
		initIter();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * Subject, predicate and object return null because this scan binds at most the context.
	 */
	@Override
	public Variable getSubject() {
		return null;
	}

	@Override
	public Variable getPredicate() {
		return null;
	}

	@Override
	public Variable getObject() {
		return null;
	}

	@Override
	public Variable getContext() {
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
	public Collection<Integer> getVars() {
		// Computed on first call and cached, so later calls return the same collection.
		if (mVars == null) {
			if (mContext != null && !mContext.hasValue()) {
				mVars = Collections.singleton(mContext.getName());
			}
			else {
				mVars = Collections.emptySet();
			}
		}
		return mVars;
	}

	private void initIter() throws OperatorException {
		mIter = IteratorBuilder.create(getReader(), IndexOrder.C).contexts(mNamedGraphs).iterator();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Cancellation is checked before every row, so a long scan stops between contexts.
		checkCanceled();

		if (!mIter.hasNext()) {
			return endOfData();
		}

		ContextCount aCount = mIter.next();

		if (mSetContext) {
			solution.set(mContext.getName(), aCount.getContext());
		}

		// The count is set on every row, overwriting the previous row's multiplicity on the shared
		// solution.
		solution.setMultiplicity(aCount.getCount());
		return solution;
	}
}
