/*
 * Builds immutable solution sequences from Guava immutable collections, either from a ready
 * collection, by copying an iterable, or by draining a closeable iterator through a private
 * builder. The builder collects solutions in an ImmutableSet builder and refuses to build once
 * closed, so of() builds before it closes.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

/**
 * An immutable solution sequence which maintains references to every solution
 *
 */
public final class ImmutableSolutionSequence extends AbstractSolutionSequence {

	/**
	 * Create an instance using the provide collection of solutions.
	 * 
	 * @param theSolutions
	 *            the solutions
	 */
	public ImmutableSolutionSequence(ImmutableCollection<Solution> theSolutions) {
		super(theSolutions);
	}

	public ImmutableSolutionSequence(Iterable<Solution> theSolutions) {
		// Copying into an ImmutableSet keeps first occurrences in iteration order and drops later
		// elements equal to an earlier one.
		super(ImmutableSet.copyOf(theSolutions));
	}

	public static SolutionSequence.Builder builder() {
		return new ImmutableSolutionSeqenceBuilder();
	}

	public static ImmutableSolutionSequence of(CloseableIterator<Solution> theIteration) throws OperatorException {
		ImmutableSolutionSeqenceBuilder aBuilder = new ImmutableSolutionSeqenceBuilder();
		try {
			while (theIteration.hasNext()) {
				aBuilder.add(theIteration.next());
			}
			return aBuilder.build();
		} finally {
			// Runs whether draining or building succeeded or threw, so both the iterator and the
			// builder are closed on every path.
			AutoCloser.close(theIteration, aBuilder);
		}
	}

	private static final class ImmutableSolutionSeqenceBuilder implements Builder {

		private final ImmutableSet.Builder<Solution> mBuilder = ImmutableSet.builder();

		private int mSize = 0;

		private boolean mClosed = false;

		@Override
		public boolean add(Solution theSolution) {
			mBuilder.add(theSolution);
			// Counts every add call, including solutions equal to one already held.
			mSize++;
			return true;
		}

		@Override
		public long size() {
			return mSize;
		}

		@Override
		public ImmutableSolutionSequence build() {
			if (mClosed) {
				throw new IllegalStateException("Closed solution sequence builder");
			}
			return new ImmutableSolutionSequence(mBuilder.build());
		}

		@Override
		public void close() throws OperatorException {
			mClosed = true;
		}
	}
}
