/*
 * Lazily computes an inner join of two solution sequences with nested loops and caches it as an
 * immutable set. getJoinResult does the work once; contains and iteration both call it, and size
 * reports -1 until one of them has run.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.collect.ImmutableSet;

/**
 * <p>
 * Note: this class is internal and subject to change at any time: do not rely on it.
 * </p>
 */
public final class JoiningSolutionSequence implements SolutionSequence {

	private final SolutionSequence mLeft;
	private final SolutionSequence mRight;

	/**
	 * Stays null until getJoinResult first runs, then holds the cached result so later calls skip
	 * the join.
	 */
	private ImmutableSet<Solution> mJoinResult = null;

	public JoiningSolutionSequence(final SolutionSequence theLeft, final SolutionSequence theRight) {
		mLeft = theLeft;
		mRight = theRight;
	}

	private ImmutableSet<Solution> getJoinResult() throws OperatorException {
		if (mJoinResult != null) {
			return mJoinResult;
		}
		else {
			ImmutableSet.Builder<Solution> aJoinResultBuilder = ImmutableSet.builder();

			// If either side is empty, the result is empty and neither side is iterated.
			if (mLeft.isEmpty() || mRight.isEmpty()) {
				mJoinResult = aJoinResultBuilder.build();
				return mJoinResult;
			}

			Solution aSoln = null;

			Iteration<Solution, OperatorException> aLeftIter = mLeft.iteration();
			try {
			while (aLeftIter.hasNext()) {
                final Solution aLeft = aLeftIter.next();

				// A single scratch solution, shaped by copying and clearing the first left
				// solution, receives every join.
				if (aSoln == null) {
					aSoln = aLeft.copy();
					aSoln.clear();
				}

                // A fresh right iteration is opened for each left solution, so with 3 left and 4
                // right solutions join is tried 12 times.
                Iteration<Solution, OperatorException> aRightIter = mRight.iteration();
                try {
                while (aRightIter.hasNext()) {
                    final Solution aRight = aRightIter.next();

					// Pairs where either side has multiplicity zero are skipped.
					if (aLeft.getMultiplicity() != 0 && aRight.getMultiplicity() != 0 && aSoln.join(aLeft, aRight)) {
						// The copy is needed because the next join overwrites aSoln.
						final Solution aCopy = aSoln.copy();

						aJoinResultBuilder.add(aCopy);
					}
				}
                }
                finally {
                    aRightIter.close();
                }
			}
			}
			finally {
				aLeftIter.close();
			}

			mJoinResult = aJoinResultBuilder.build();

			return mJoinResult;
		}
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
	public boolean contains(final Solution theSolution) throws OperatorException {
		return getJoinResult().contains(theSolution);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		// Returning -1 means the join has not been computed yet; size does not start it.
		return mJoinResult == null ? -1 : mJoinResult.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iteration<Solution, OperatorException> iteration() throws OperatorException {
		return Iterations.toIteration(getJoinResult().iterator());
	}
}
