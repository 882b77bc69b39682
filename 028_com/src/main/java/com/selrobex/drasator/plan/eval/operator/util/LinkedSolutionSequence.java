/*
 * Holds solutions as a singly linked chain from a head, filled by a builder that appends each
 * solution to the tail through setNext. The built sequence shares the builder's chain and can be
 * iterated many times, each iterator starting afresh at the head, until it is closed. A sequence
 * can also wrap an existing chain directly.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.IterableSolutionSequenceBuilder;
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

import java.util.Iterator;

/**
 * A solution sequence built from linked Solutions
 * 
 */
public final class LinkedSolutionSequence implements MultiIterationSolutionSequence {

	private final Solution mHead;

	/**
	 * Either the builder's add count or Long.MAX_VALUE for a wrapped chain.
	 */
	private final long mSize;

	private boolean mClosed = false;

	private LinkedSolutionSequence(Solution theHead, long theSize) {
		mHead = theHead;
		mSize = theSize;
	}

	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	@Override
	public void close() {
		mClosed = true;
	}

	@Override
	public long size() {
		return mSize;
	}

	@Override
	public CloseableIterator<Solution> iterator() {
		if (mClosed) {
			throw new IllegalStateException("Closed solution sequence builder");
		}
		return new LinkedSolutionIterator(mHead);
	}

	/**
	 * Create a solution sequence with the elements of theSoln
	 * 
	 * @param theSoln the solutions
	 * @return the solution sequence
	 */
	public static SolutionSequence of(Iterable<Solution> theSoln) {
		try {
			MultiIterationSolutionSequence.Builder aBuilder = builder();
			SolutionSequences.addAll(aBuilder, theSoln);
			return aBuilder.build();
		} catch (OperatorException e) {
			// The list builder's add declares no checked exception, so this path is not expected.
			throw new AssertionError();
		}
	}

	/**
	 * Create a solution sequence from a linked list of solutions.
	 * 
	 * @param theSoln the head of the solution set
	 * @return the sequence
	 */
	public static SolutionSequence of(final Solution theSoln) {
		// The chain is not walked, so size() reports Long.MAX_VALUE and isEmpty() is false even
		// for a null head.
		return new LinkedSolutionSequence(theSoln, Long.MAX_VALUE);
	}

	public static LinkedSolutionListBuilder builder() {
		return new LinkedSolutionListBuilder();
	}

	public static BuilderFactory factory() {
		// The hook is ignored; each call gets a new empty builder.
		return theHook -> builder();
	}

	private static class LinkedSolutionListBuilder implements IterableSolutionSequenceBuilder, Builder {

		private Solution mHead;

		private Solution mTail;

		private long mSize = 0L;

		private boolean mClosed = false;

		@Override
		public final boolean add(Solution theEntry) {
			mSize++;
			if (mTail == null) {
				mTail = theEntry;
				mHead = theEntry;
			} else {
				// Links the old tail to the new solution; the new solution's own next link is left
				// as it was.
				mTail.setNext(theEntry);
				mTail = theEntry;
			}
			return true;
		}

		@Override
		public long size() {
			return mSize;
		}

		@Override
		public LinkedSolutionSequence build() {
			if (mClosed) {
				throw new IllegalStateException("Closed solution sequence builder");
			}
			// Shares the chain with the builder, so adds after build lengthen the built chain but
			// not its recorded size.
			return new LinkedSolutionSequence(mHead, mSize);
		}

		@Override
		public void close() throws OperatorException {
			mClosed = true;
		}

		@Override
		public Iterator<Solution> iterator() {
			if (mClosed) {
				throw new IllegalStateException("Closed solution sequence builder");
			}
			// Lets the chain built so far be read before build.
			return new LinkedSolutionIterator(mHead);
		}
	}
}
