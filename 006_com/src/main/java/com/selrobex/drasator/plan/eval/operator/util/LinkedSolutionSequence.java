package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

/**
 * <p>
 * A simple in memory {@link com.selrobex.drasator.plan.eval.operator.SolutionSequence}.
 * </p>
 *
 */
public final class LinkedSolutionSequence implements SolutionSequence {

	/**
	 * The sequence is a chain through each solution's getNext, starting here; no separate list is
	 * kept.
	 */
	private final Solution mHead;
	private final long mSize;

	private LinkedSolutionSequence(final Solution theHead, final long theSize) {
		mHead = theHead;
		mSize = theSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(final Solution theSolution) {
		// A linear walk of the chain, so contains costs one equals call per solution in the worst
		// case.
		for (Solution aCurr = mHead; aCurr != null; aCurr = aCurr.getNext()) {
			if (aCurr.equals(theSolution)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// noop
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		return mSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iteration<Solution, OperatorException> iteration() {
		return new LinkedSolutionIteration(mHead);
	}

	/**
	 * Return a linked solution sequence that contains all the solutions in the provided iterable
	 *
	 * @param theSoln   a list of solutions to add to the sequence
	 * @return          a new solution sequence
	 */
	public static SolutionSequence of(final Iterable<Solution> theSoln) {
		try {
			SolutionSequence.Builder builder = builder();
			SolutionSequences.addAll(builder, theSoln);
			return builder.build();
		}
		catch (OperatorException e) {
			// we're using an in memory structure, so nothing should be throwing this; treat it as an assertion failure
			throw new AssertionError();
		}
	}

	/**
	 * Return a linked solution sequence that only contains the given single solution
	 *
	 * @param theSoln   the single solution to add to the sequence
	 * @return          a new solution sequence
	 */
	public static SolutionSequence of(final Solution theSoln) {
		// contains walks getNext from this solution, and size is reported as -1 rather than a
		// count.
		return new LinkedSolutionSequence(theSoln, -1);
	}

	/**
	 * Return a new builder which can be used to collect up solutions in to a new solution sequence.
	 *
	 * @return  a new builder for a solution sequence
	 */
	public static SolutionSequence.Builder builder() {
		return new LinkedSolutionListBuilder();
	}

	/**
	 * Return a factory that can be used to create builders for creating linked solution sequences
	 *
	 * @return  a factory for linked solution sequence builders
	 */
	public static SolutionSequence.BuilderFactory factory() {
		// Every call to get returns a new, independent builder.
		return new SolutionSequence.BuilderFactory() {
			@Override
			public SolutionSequence.Builder get() {
				return LinkedSolutionSequence.builder();
			}
		};
	}

	static class LinkedSolutionListBuilder implements SolutionSequence.Builder {

		private Solution mHead;

		private Solution mTail;

		private long mSize = 0;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final LinkedSolutionListBuilder add(final Solution theEntry) {
			// mSize counts every call, since no duplicate check is made.
			mSize++;
			if (mTail == null) {
				mHead = mTail = theEntry;
			}
			else {
				// Links are written onto the solutions themselves through setNext, so adding a
				// solution changes that solution object.
				mTail.setNext(theEntry);
				mTail = theEntry;
			}

			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public LinkedSolutionSequence build() {
			// An empty builder gives a null head and size 0, which contains and isEmpty both
			// handle.
			return new LinkedSolutionSequence(mHead, mSize);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() throws OperatorException {
			// no-op
		}
	}

}
