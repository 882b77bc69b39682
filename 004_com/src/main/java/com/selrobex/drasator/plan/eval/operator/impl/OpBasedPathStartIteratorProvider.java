/*
 * Supplies path start nodes by draining an operator's solutions and reading the start from a
 * solution attribute, or by repeating a constant start for each solution. It also answers
 * adjacency lookups: for a start node it scans quads with the fixed predicate, forward or
 * backward, and returns the nodes at the other end. When a context attribute is configured, the
 * latest solution's context limits those lookups to that graph; otherwise they span the named
 * graphs given at construction. hasNext, next and skipTo share the one-element buffer mNext, which
 * holds a start that has been read but not yet handed out.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.LongIterator;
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

import java.util.Collections;
import java.util.NoSuchElementException;

class OpBasedPathStartIteratorProvider<OP extends Operator> implements ContextAwarePathStartIteratorProvider {
	
	protected final OP mOp;
	protected final long mPredicate;

	protected final IndexReader mReader;
	
	protected final int mStartIndex;
	protected final long mStartConstant;
	protected final boolean mForward;
	
	protected long mNext = AbstractLongIterator.NO_NEXT_ELEMENT;

	// -3 marks that no context has been read from a solution yet
	protected long mCurrentContext = -3L;
	
	protected final Solution mSkipToSolution;
	protected final SolutionComparator mSkippingComparator;
	
	protected final boolean mSupportSkipping;

	protected long[] mNamedGraphs;
	private final int mContextAttrIndex;

	OpBasedPathStartIteratorProvider(final ExecutionContext theContext,
	                                        final long thePredicate,
	                                        final OP theOp, final int theStartIndex, final long[] theNamedGraphs,
	                                        int theContextAttrIndex, final boolean theForward) {
		mOp = theOp;
		mPredicate = thePredicate;
		mReader = theContext.getReader();
		mStartIndex = theStartIndex;
		mStartConstant = -1;
		mForward = theForward;
		mNamedGraphs = theNamedGraphs;

		// Skipping works only when the operator is sorted compatibly with the start attribute;
		// then a one-variable solution is prepared as the skip target.
		mSupportSkipping = theOp.getSortType().isCompatible(theStartIndex);

		if (mSupportSkipping) {
			mSkipToSolution = theContext.getSolutionFactory()
			                            .variables(Collections.singleton(theStartIndex))
			                            .newSolution();
			mSkippingComparator = new SolutionComparator(theStartIndex);
		}
		else {
			mSkipToSolution = null;
			mSkippingComparator = null;
		}
		mContextAttrIndex = theContextAttrIndex;
	}

	OpBasedPathStartIteratorProvider(final ExecutionContext theContext, final long thePredicate, final OP theOp,
	                                        final long theStartConstant, final long[] theNamedGraphs,
	                                        int theContextAttrIndex) {
		mOp = theOp;
		mPredicate = thePredicate;
		mReader = theContext.getReader();
		mStartIndex = -1;
		mStartConstant = theStartConstant;
		mForward = true;
		// With a constant start, skipping counts as supported, but skipTo cannot move the operator
		// and returns the no-element marker unless the buffered start already reaches the target.
		mSupportSkipping = true;
		mSkipToSolution = null;
		mSkippingComparator = null;
		mNamedGraphs = theNamedGraphs;
		mContextAttrIndex = theContextAttrIndex;
	}
	
	@Override
	public LongIterator getIteratorOverAdjacentNodes(final long theStart) {
		
		final long aStartNodeContext = getCurrentContext();

		// Uses the order with a context part when the index has one. Going forward, the start is
		// bound first and each quad's third element is returned; going backward, the start is
		// bound third and the first element is returned.
		IteratorBuilder<Quad> aBuilder = IteratorBuilder.create(mReader,
			mForward ? mReader.getOrders().contains(IndexOrder.PSOC) ? IndexOrder.PSOC : IndexOrder.PSO
					 : mReader.getOrders().contains(IndexOrder.POSC) ? IndexOrder.POSC : IndexOrder.POS)
      .second(mPredicate);

		aBuilder = (mForward ? aBuilder.first(theStart) : aBuilder.third(theStart));

		// Once a solution has supplied a context, lookups use only that graph; before that, or
		// with no context attribute, all named graphs are searched.
		aBuilder = getCurrentContext() != -3L
							 ? aBuilder.context(aStartNodeContext)
							 : aBuilder.contexts(mNamedGraphs);

		final SkippingIterator<Quad> aQuadIter = aBuilder.iterator();

		return new LongIterator() {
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

		// Only a positive id counts as a buffered start.
		if (mNext > 0)
			return true;

		mNext = computeNext();

		return mNext != AbstractLongIterator.NO_NEXT_ELEMENT;
	}
	
	protected long computeNext() throws OperatorException {

		// Pulls solutions until one yields a positive start, so solutions whose start is not
		// positive are skipped; a positive constant start is returned once per operator solution.
		while (mOp.hasNext()) {
			Solution aNextSoln = mOp.next();
			extractFromSolution(aNextSoln);
			if (mNext > 0) {
				return mNext;
			}
		}

		return AbstractLongIterator.NO_NEXT_ELEMENT;
	}

	protected long consumeNext() {
		long aTmp = mNext;
		mNext = AbstractLongIterator.NO_NEXT_ELEMENT;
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
	public long skipTo(final long theValue) throws OperatorException {
		Preconditions.checkArgument(mSupportSkipping,
			"Skipping is not supported because the operator is not properly sorted");

		// A buffered start at or past the target is returned without moving the operator.
		if (mNext >= theValue) {
			return consumeNext();
		}
		if (mStartIndex < 0) {
			return AbstractLongIterator.NO_NEXT_ELEMENT;
		}

		mSkipToSolution.set(mStartIndex, theValue);

		final Solution aSkippedTo = mOp.skipTo(mSkipToSolution);
		if (aSkippedTo == null) {
			return AbstractLongIterator.NO_NEXT_ELEMENT;
		}

		extractFromSolution(aSkippedTo);
		return mNext != AbstractLongIterator.NO_NEXT_ELEMENT ? consumeNext() : AbstractLongIterator.NO_NEXT_ELEMENT;
	}

	protected void extractFromSolution(Solution theSolution) {
		mNext = mStartIndex >= 0 ? theSolution.get(mStartIndex) : mStartConstant;

		// Without a context attribute, the current context keeps its -3 marker, so adjacency
		// lookups keep using the named graphs.
		if (mContextAttrIndex >= 0) {
			mCurrentContext = theSolution.get(mContextAttrIndex);
		}
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long peek() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() throws OperatorException {
		try {
			mReader.close();
		}
		catch (IndexException e) {
			throw new OperatorException(e);
		}
	}

	@Override
	public long getCurrentContext() {
		return mCurrentContext;
	}
}
