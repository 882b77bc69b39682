/*
 * Supplies start nodes for a recursive path search from an index scan, and lets adjacent-node
 * lookups reuse that same scan rather than doing a separate index lookup per node. computeNext
 * advances the start-node iterator and records the start just produced, the one before it, and the
 * end value in the current solution. getIteratorOverAdjacentNodes uses that state: if asked for
 * the start just produced, it drains consecutive scan solutions that share that start; otherwise
 * it falls back to the parent's lookup. The scan is shared by both paths.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.query.paths.AdjacentNodeIteratorProvider;
import com.google.common.collect.PeekingIterator;

/**
 * For when we're using adjacent nodes matching a pattern within a recursive function and
 * we have the option to speed things up by doing one scan of the index, rather than
 * doing individual lookups for each recursive function call.
 *
 */
class CombinedScanPathStartIteratorProvider extends PredicatePathStartIteratorProvider<RecursiveOperators.OpBasedStartNodeIterator> implements AdjacentNodeIteratorProvider {

	private long mPreviousStart;
	private long mCurrentStart;
	private long mCurrentEnd;
	private final int mStartIndex;
	private final int mEndIndex;
	private final IndexScan mScan;

	/**
	 * The scan must be a PeekingIterator of solutions, because the fast-path iterator casts it to
	 * peek ahead.
	 */
	CombinedScanPathStartIteratorProvider(ExecutionContext theExecutionContext, IndexScan theOp, int theStartIndex) {
		super(theExecutionContext,
		      theOp.getPredicate().getIndex(),
		      new RecursiveOperators.OpBasedStartNodeIterator(theOp, theStartIndex, theOp.getContext()),
		      theOp.getNamedGraphs(),
		      theOp.getIndexOrder());
		mStartIndex = theStartIndex;
		// The end variable is whichever of subject or object is not the start; if the start is the
		// subject, the end is the object.
		mEndIndex = (theStartIndex == theOp.getSubject().getName()) ? theOp.getObject().getName() : theOp.getSubject().getName();
		mScan = theOp;
		initNamedGraphs(theOp);
	}

	private void initNamedGraphs(IndexScan theOp) {
		long[] aNamedGraphs;
		// A constant context narrows the graphs to that one; a null or empty result falls back to
		// ID.ALL_GRAPHS.
		if ((theOp.getContext() != null) && (theOp.getContext().isConstant())) {
			aNamedGraphs = new long[]{theOp.getContext().getIndex()};
		}
		else {
			aNamedGraphs = theOp.getNamedGraphs();
		}
		if ((aNamedGraphs == null) || (aNamedGraphs.length == 0)) {
			mNamedGraphs = ID.ALL_GRAPHS;
		}
		else {
			mNamedGraphs = aNamedGraphs;
		}
	}

	@Override
	public CloseableLongIterator getIteratorOverAdjacentNodes(final long theStart, final long theContext) {
		// The fast path needs the request to match the start and context just produced and that
		// start to be larger than the previous one; any other request goes to the parent's lookup.
		if ((theStart == mCurrentStart) && (theContext == getCurrentContext()) && (mCurrentStart > mPreviousStart)) {
			// The iterator starts from mCurrentEnd, the end already read for this start, then
			// pulls further scan solutions.
			return new AbstractLongIterator(mCurrentEnd) {

				private final long mFixedX = mCurrentStart;

				@Override
				protected long computeNext() {
					if (mScan.hasNext()) {
						Solution aPeeked = ((PeekingIterator<Solution>)mScan).peek();
						// With a negative start index the peeked start is not compared, so every
						// remaining solution is taken.
						long aNextX = mStartIndex >= 0 ? aPeeked.get(mStartIndex) : mFixedX;
						if (aNextX == mFixedX) {
							return mScan.next().get(mEndIndex);
						}
					}
					return endOfData();
				}

				@Override
				public void close() {
				}
			};
		}
		else {
			return super.getIteratorOverAdjacentNodes(theStart, theContext);
		}
	}

	@Override
	protected long computeNext() throws OperatorException {
		long aNextStart = super.computeNext();
		// mPreviousStart must be saved before mCurrentStart is overwritten, or the fast-path test
		// would compare a start with itself.
		mPreviousStart = mCurrentStart;
		// A non-positive value means there is no current solution to read, so mCurrentEnd keeps
		// its old value.
		if (aNextStart > 0) {
			mCurrentEnd = mStartNodes.getCurrentSolution().get(mEndIndex);
		}
		mCurrentStart = aNextStart;
		return aNextStart;
	}
}
