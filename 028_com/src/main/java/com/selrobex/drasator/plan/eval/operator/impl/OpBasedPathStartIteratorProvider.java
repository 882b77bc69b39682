/*
 * Supplies the start nodes for a path evaluation by pulling solutions from an operator and taking
 * the start value either from one column of each solution or from a fixed constant, while also
 * recording the context column of the last solution read. hasNext and computeNext buffer a single
 * value in mNext, and next and consumeNext hand it out and clear the buffer. skipTo moves the
 * operator forward through a reusable solution when its sort order allows it.
 * getIteratorOverAdjacentNodes scans the index for the predicate from a given node, limited to the
 * current context or the named graphs.
 */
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
 * PathStartIterationProvider that attempts to reuse a pre-executed operator instead of creating a new one
 */
class OpBasedPathStartIteratorProvider<OP extends Operator> implements ContextAwarePathStartIteratorProvider<OperatorException> {

	/**
	 * Operator providing start points
	 */
	protected final OP mOp;

	/**
	 * predicate mapping out the path
	 */
	protected final long mPredicate;

	/**
	 * Index reader
	 */
	protected final IndexReader mReader;

	/**
	 * Index of the attribute in iterator - if negative, starting point is fixed
	 */
	protected final int mStartIndex;

	/**
	 * Starting constant (only used if mStartIndex is less than 0)
	 */
	protected final long mStartConstant;

	/**
	 * Forward or backward iteration?
	 */
	protected final boolean mForward;

	/**
	 * Reusable probe solution; only its start column is set before each mOp.skipTo call, and it is
	 * null whenever skipping is unsupported or the start is a constant.
	 */
	protected final Solution mSkipToSolution;

	protected final SolutionComparator mSkippingComparator;

	protected final boolean mSupportSkipping;

	/**
	 * Buffered start value; Long.MIN_VALUE means nothing is buffered.
	 */
	protected long mNext = Long.MIN_VALUE;

	/**
	 * -3 means no context has been read, which makes getIteratorOverAdjacentNodes fall back to
	 * mNamedGraphs; it stays -3 when mContextAttrIndex is negative.
	 */
	protected long mCurrentContext = -3;

	// if we are looking at named graphs
	protected long[] mNamedGraphs;

	/**
	 * Solution column holding the context; negative disables context tracking.
	 */
	private final int mContextAttrIndex;

	OpBasedPathStartIteratorProvider(ExecutionContext theContext, long thePredicate, OP theOp, int theStartIndex, long[] theNamedGraphs, int theContextAttrIndex, boolean theForward) {
		mOp = theOp;
		mPredicate = thePredicate;
		mReader = theContext.getReader();
		mStartIndex = theStartIndex;
		mStartConstant = -1; //not important
		mForward = theForward;
		mNamedGraphs = theNamedGraphs;
		// Skipping is allowed only when the operator's sort type is compatible with the start
		// column.
		mSupportSkipping = theOp.getSortType().isCompatible(theStartIndex);

		if (mSupportSkipping) {
			mSkipToSolution = theContext.newSolution();
			mSkippingComparator = new SolutionComparator(theStartIndex);
		}
		else {
			mSkipToSolution = null;
			mSkippingComparator = null;
		}

		mContextAttrIndex = theContextAttrIndex;
	}

	/**
	 * Fixed-start form: every operator solution yields the same constant, so it is re-emitted once
	 * per solution while only the context changes.
	 */
	OpBasedPathStartIteratorProvider(ExecutionContext theContext, long thePredicate, OP theOp, long theStartConstant, long[] theNamedGraphs, int theContextAttrIndex) {
		mOp = theOp;
		mPredicate = thePredicate;
		mReader = theContext.getReader();
		mStartIndex = -1;
		mStartConstant = theStartConstant;
		mForward = true;
		mSupportSkipping = true;
		mSkipToSolution = null;
		mSkippingComparator = null;
		mNamedGraphs = theNamedGraphs;
		mContextAttrIndex = theContextAttrIndex;
	}

	@Override
	public LongIteratorEx<OperatorException> getIteratorOverAdjacentNodes(final long theStart) {
		final long aStartNodeContext = getCurrentContext();

		// Forward binds the start as the first element and yields Z; backward binds it as the
		// third and yields X, and the index order keeps the predicate and the bound node at the
		// front.
		IteratorBuilder<Quad> aBuilder = IteratorBuilder.create(mReader, mForward ? IndexOrder.PSOC : IndexOrder.POSC).second(mPredicate);

		aBuilder = mForward ? aBuilder.first(theStart) : aBuilder.third(theStart);

		// restrict context to the same context as the current node we are getting adjacent noes for.
		aBuilder = getCurrentContext() != -3 ? aBuilder.context(aStartNodeContext) : aBuilder.contexts(mNamedGraphs);

		final SkippingIterator<Quad> aQuadIter = aBuilder.iterator();

		return new LongIteratorEx<OperatorException>() {
			@Override
			public boolean hasNext() throws OperatorException {
				return aQuadIter.hasNext();
			}

			@Override
			public long next() throws OperatorException {
				Quad aNext = aQuadIter.next();
				return mForward ? aNext.getZ() : aNext.getX();
			}
		};
	}

	@Override
	public boolean hasNext() throws OperatorException {
		// Only positive values count as buffered, so a zero or negative extracted value is never
		// returned from here.
		if (mNext > 0) {
			return true;
		}
		else {
			mNext = computeNext();
			return mNext != Long.MIN_VALUE;
		}
	}

	protected long computeNext() throws OperatorException {
		while (mOp.hasNext()) {
			Solution aNextSoln = mOp.next();
			extractFromSolution(aNextSoln);

			// Solutions whose start value is not positive are dropped and the loop moves on.
			if (mNext > 0) {
				return mNext;
			}
		}
		return Long.MIN_VALUE;
	}

	protected long consumeNext() {
		long aTmp = mNext;
		// Clearing the buffer makes the next hasNext pull a fresh solution.
		mNext = Long.MIN_VALUE;
		return aTmp;
	}

	@Override
	public long next() throws OperatorException {
		if (hasNext()) {
			return consumeNext();
		}
		throw new NoSuchElementException();
	}

	@Override
	public long skipTo(long theValue) throws OperatorException {
		Preconditions.checkArgument(mSupportSkipping, "Skipping is not supported because the operator is not properly sorted");

		// A buffered value already at or past the target is returned without moving the operator;
		// for example, with 7 buffered, skipTo(5) returns 7.
		if (mNext >= theValue) {
			return consumeNext();
		}

		// can only skip for operator whose sort type is the same as
		// specified in the constructor
		if (mStartIndex < 0) {
			mNext = Long.MIN_VALUE;
			return Long.MIN_VALUE;
		}

		mSkipToSolution.set(mStartIndex, theValue);
		Solution aSkippedTo = mOp.skipTo(mSkipToSolution);

		if (aSkippedTo == null) {
			mNext = Long.MIN_VALUE;
			return Long.MIN_VALUE;
		}

		extractFromSolution(aSkippedTo);

		// The skipped-to value is returned as extracted, without the positivity filter that
		// computeNext applies.
		return mNext != Long.MIN_VALUE ? consumeNext() : Long.MIN_VALUE;
	}

	protected void extractFromSolution(Solution theSolution) {
		mNext = (mStartIndex >= 0) ? theSolution.get(mStartIndex) : mStartConstant;
		// The context is updated only when a context column exists, so otherwise the previous
		// value is kept.
		if (mContextAttrIndex >= 0) {
			mCurrentContext = theSolution.get(mContextAttrIndex);
		}
	}

	@Override
	public void close() throws OperatorException {
		try {
			// Closing the provider closes the reader taken from the execution context, and any
			// IndexException is wrapped as an OperatorException.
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
