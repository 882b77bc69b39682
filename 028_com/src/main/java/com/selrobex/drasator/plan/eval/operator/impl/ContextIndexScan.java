/*
 * Scans the context index in C order and emits one solution per context. Each solution carries the
 * context's count as its multiplicity and, when the context term is a variable, the context value
 * bound to that variable. computeNext walks the iterator restricted to mNamedGraphs, and
 * computeSkipTo moves it to the target's context value. Both go through convertToSolution, which
 * refills the same mutable solution each time. performReset rewinds the iterator, and close
 * releases it after the base operator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.cancellation.CancellationPoint;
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

final class ContextIndexScan extends AbstractScanOperator<MutableContextCount> {

	private final SkippingIterator<ContextCount> mIter;
	/**
	 * True only for a non-null, non-constant context term; in every other case no variable is
	 * written.
	 */
	private final boolean mSetContext;

	ContextIndexScan(final ExecutionContext theIndex, final IndexOrder theOrder, final QueryTerm theContext,
                     final long[] theNamedGraphs) throws OperatorException {
        super(theIndex,
			  SortType.by(determineSortKey(theContext)),
              vars(theContext),
              theContext,
			  theOrder,
			  theNamedGraphs,
			  determineSkipBy(determineSortKey(theContext), null, null, null, theContext),
			  ContextCounts.mutable(0L, -1L));

        // Any other index order is rejected with an IllegalArgumentException.
        Preconditions.checkArgument(theOrder == IndexOrder.C);

        mSetContext = theContext != null && !theContext.isConstant();

        // create the iterator, requesting counts only when the reader has the C order
        mIter = IteratorBuilder.create(getReader(), IndexOrder.C,
                                       getReader().getOrders().contains(IndexOrder.C) ? IteratorBuilder.CountsRequired.Yes : IteratorBuilder.CountsRequired.No, (CancellationPoint) theIndex.getCancellationPointSupplier().get())
             .contexts(mNamedGraphs)
             .iterator();
    }

	/**
	 * -1 stands for having no sort key, which happens when the context is absent or constant.
	 */
	private static int determineSortKey(final QueryTerm theContext) {
		return theContext != null && !theContext.isConstant() ? theContext.getName() : -1;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * Only the context position is scanned, so subject, predicate and object have no term.
	 */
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
		return mContextVar;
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
		return "ContextIndexScan(" + (mContextVar == null ? "" : (", " + mContextVar)) + ")";
	}

    @Override
	protected Solution computeNext() throws OperatorException {
		if (!mIter.hasNext()) {
			return endOfData();
		}
		else {
			final ContextCount aCount = mIter.next();
			return convertToSolution(aCount);
		}
	}

    @Override
    protected Solution computeSkipTo(final Solution theTarget) throws OperatorException {
        // The reused mSkipTarget gets only its context set, taken from the target solution's
        // context variable.
        mSkipTarget.setContext(theTarget.get(mContextVar.getName()));

        final ContextCount aCount = mIter.skipTo(mSkipTarget);

        return aCount == null ? endOfData() : convertToSolution(aCount);

	}

    /**
     * Returns the shared mMutableSolution, so its values must be read before the next call
     * overwrites them.
     */
    protected Solution convertToSolution(final ContextCount theCount) throws OperatorException {
		
		// set the values
		if (mSetContext) {
			mMutableSolution.set(mContextVar.getName(), theCount.getContext());
		}
		mMutableSolution.setMultiplicity(theCount.getCount());
		return mMutableSolution;
	}

	@Override
	public void close() {
		super.close();
		mIter.close();
	}

	protected void performReset() throws OperatorException {
		mIter.reset();
	}
}
