package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.LongIteratorEx;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.query.paths.ContextAwarePathStartIteratorProvider;
import com.google.common.base.Preconditions;

import java.util.NoSuchElementException;

/**
 * Iterates over the solutions produced by an operator to return starting nodes to start path search.
 */
class OpBasedPathStartIteratorProvider<OP extends Operator> implements ContextAwarePathStartIteratorProvider<OperatorException> {
	/**
	 * operator delivering the start nodes
	 */
	protected final OP mOp;

	/**
	 * the predicate of the path expression
	 */
	final protected long mPredicate;

	/**
	 * reader to index
	 */
	final protected IndexReader mReader;

	/**
	 * index in the start solution containing the starting node id
	 */
	final protected int mStartIndex;

	/**
	 * constant start node
	 */
	final protected long mStartConstant;

	/**
	 * if true, paths are evaluated from left to right, otherwise right to left
	 */
	final protected boolean mForward;

	/**
	 * variable capturing the next starting node. please note that {@link Long#MIN_VALUE} represent an empty state. in
	 * this case the evaluator has to retrieve the next starting node over {@link #computeNext()}.
	 */
	protected long mNext = Long.MIN_VALUE;

	/**
	 * reference to the named graphs that have to be queried if no graph forced by an operator
	 */
	private final long[] mNamedGraphs;

	/**
	 * index to the attribute holding the named graph context we have to evaluate
	 */
	private final int mContextAttrIndex;

	/**
	 * Current context subject to getting next starting node; -3 means no context has been taken from a solution
	 */
	protected long mCurrentContext = -3L;

	/**
	 * Reusable Solution object for {@link #skipTo(long)} operation
	 */
	protected final Solution mSkipToSolution;

	/**
	 * Solution comparator for sorting for {@link #skipTo(long)} support
	 */
	protected final SolutionComparator mSkippingComparator;

	/**
	 * Whether {@link #skipTo(long)} operation is supported (see {@link #mSkipToSolution} and {@link #mSkippingComparator}
	 * for details)
	 */
	protected final boolean mSupportSkipping;

	/**
	 *
	 * @param theContext context
	 * @param thePredicate predicate of the path expression
	 * @param theOp operator delivering the start nodes
	 * @param theStartIndex index in the start solution containing starting node id
	 * @param theNamedGraphs named graphs to query when no context is taken from a solution
	 * @param theContextAttrIndex index of the attribute holding the context, negative if none
	 * @param theForward if true, paths are evaluated from left to right, otherwise right to left
	 */
	OpBasedPathStartIteratorProvider(final ExecutionContext theContext, final long thePredicate, final OP theOp, final int theStartIndex, final long[] theNamedGraphs,
			final int theContextAttrIndex, final boolean theForward) {
		mOp = theOp;
		mPredicate = thePredicate;
		mReader = theContext.getReader();
		mStartIndex = theStartIndex;
		// Not used by this constructor's path, because extractFromSolution reads the start node
		// from mStartIndex whenever it is non-negative.
		mStartConstant = -1;
		mForward = theForward;
		mNamedGraphs = theNamedGraphs;

		// Skipping needs the operator sorted compatibly with the start column; otherwise the skip
		// solution and comparator stay null.
		mSupportSkipping = theOp.getSortType().isCompatible(theStartIndex);

		if (mSupportSkipping) {
			mSkipToSolution = theContext.newSolution();
			mSkippingComparator = new SolutionComparator(theStartIndex);
		} else {
			mSkipToSolution = null;
			mSkippingComparator = null;
		}

		mContextAttrIndex = theContextAttrIndex;
	}

	/**
	 *
	 * @param theContext context
	 * @param thePredicate predicate of the path expression
	 * @param theOp operator delivering the start nodes
	 * @param theStartConstant starting node constant. path evaluation will go always from left to right, starting with this node
	 * @param theNamedGraphs named graphs to query when no context is taken from a solution
	 * @param theContextAttrIndex index of the attribute holding the context, negative if none
	 */
	OpBasedPathStartIteratorProvider(final ExecutionContext theContext, final long thePredicate, final OP theOp, final long theStartConstant, final long[] theNamedGraphs,
			final int theContextAttrIndex) {
		mOp = theOp;
		mPredicate = thePredicate;
		mReader = theContext.getReader();
		mStartIndex = -1;
		mStartConstant = theStartConstant;
		mForward = true;

		// Marked supported but never dereferences the null skip solution: skipTo returns before
		// that point because mStartIndex is -1.
		mSupportSkipping = true;
		mSkipToSolution = null;
		mSkippingComparator = null;

		mNamedGraphs = theNamedGraphs;
		mContextAttrIndex = theContextAttrIndex;
	}

	/**
	 * Method returns an iterator over the adjacent nodes of the provided node, so the method could be called multiple
	 * times for retrieval of all adjacent nodes of a node.
	 *
	 * @param theStart the starting node
	 * @return an iterator over the adjacent nodes
	 */
	@Override
	public LongIteratorEx<OperatorException> getIteratorOverAdjacentNodes(final long theStart) {
		// -3 means no context was taken from a solution, and in that case the configured named
		// graphs are queried instead.
		final long aStartNodeContext = getCurrentContext();

		// The predicate is bound second in both orders. Forward binds the subject in PSOC and
		// yields the object (Z); backward binds the object in POSC and yields the subject (X).
		IteratorBuilder<Quad> aBuilder = IteratorBuilder.create(mReader, mForward ? IndexOrder.PSOC : IndexOrder.POSC).second(mPredicate);
		aBuilder = mForward ? aBuilder.first(theStart) : aBuilder.third(theStart);

		// if we evaluate in the context of a start node or a normal evaluation
		aBuilder = (getCurrentContext() != -3L) ? aBuilder.context(aStartNodeContext) : aBuilder.contexts(mNamedGraphs);

		final SkippingIterator<Quad> aQuadIter = aBuilder.iterator();

		// return a long iterator that returns the either the subject or the object from the triple returned by
		// iterator
		return new LongIteratorEx<OperatorException>() {
			@Override
			public boolean hasNext() throws OperatorException {
				return aQuadIter.hasNext();
			}

			@Override
			public long next() throws OperatorException {
				final Quad aNext = aQuadIter.next();
				return mForward ? aNext.getZ() : aNext.getX();
			}
		};
	}

	@Override
	public boolean hasNext() throws OperatorException {

		// Only positive ids count as a buffered value. Long.MIN_VALUE is the empty state, and any
		// other non-positive value is overwritten here.
		if (mNext > 0) {
			return true;
		}

		mNext = computeNext();

		return mNext != Long.MIN_VALUE;
	}

	/**
	 * calls the operator to return the next start node
	 *
	 * @return next start node if available, otherwise {@link Long#MIN_VALUE}
	 */
	protected long computeNext() throws OperatorException {

		while (mOp.hasNext()) {
			final Solution aNextSoln = mOp.next();

			extractFromSolution(aNextSoln);

			// Solutions whose start value is not positive are passed over and the operator keeps
			// advancing.
			if (mNext > 0) {
				return mNext;
			}
		}

		return Long.MIN_VALUE;
	}

	/**
	 *
	 * @return the next available start node and set {@link #mNext} to {@link Long#MIN_VALUE}
	 */
	protected long consumeNext() {
		// Resetting to the empty state makes the next hasNext pull a fresh solution from the
		// operator.
		final long aTmp = mNext;
		mNext = Long.MIN_VALUE;
		return aTmp;
	}

	@Override
	public long next() throws OperatorException {
		if (hasNext()) {
			return consumeNext();
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public long skipTo(long theValue) throws OperatorException {
		Preconditions.checkArgument(mSupportSkipping, "Skipping is not supported because the operator is not properly sorted");

		// A buffered value already at or past the target is returned without moving the operator.
		// An empty buffer (Long.MIN_VALUE) never satisfies this check.
		if (mNext >= theValue) {
			return consumeNext();
		}

		// constant = no skipping
		if (mStartIndex < 0) {
			return Long.MIN_VALUE;
		}

		// reuse the solution, set the skipping up to value
		mSkipToSolution.set(mStartIndex, theValue);

		// skip to solution
		Solution aSkippedTo = mOp.skipTo(mSkipToSolution);

		if (aSkippedTo == null) {
			return Long.MIN_VALUE;
		}

		// extract data from the solution
		extractFromSolution(aSkippedTo);

		// consume the value or return none
		return mNext != Long.MIN_VALUE ? consumeNext() : Long.MIN_VALUE;
	}

	/**
	 * Takes the next start node and, if a context attribute is set, the current context from the solution.
	 *
	 * @param theSolution solution to extract the next value from
	 */
	protected void extractFromSolution(final Solution theSolution) {
		// Without a context attribute, mCurrentContext keeps its previous value (initially -3), so
		// the named graphs stay in use.
		mNext = mStartIndex >= 0 ? theSolution.get(mStartIndex) : mStartConstant;
		if (mContextAttrIndex >= 0) {
			mCurrentContext = theSolution.get(mContextAttrIndex);
		}
	}

	@Override
	public void close() throws OperatorException {
		try {
			// Only the reader is closed here; mOp is not closed by this method.
			mReader.close();
		} catch (IndexException e) {
			throw new OperatorException(e);
		}
	}

	@Override
	public long getCurrentContext() {
		return mCurrentContext;
	}
}
