package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.collect.ImmutableSet;

/**
 * <p>Performs a left outer join.</p>
 * <p>Unlike full left outer join, returns solution sequence instead of solution table</p>
 *
 * <p>
 * Note: this class is internal and subject to change at any time: do not rely on it.
 * </p>
 *
 */
public final class LeftOuterJoiningSolutionSequence implements SolutionSequence {

	private final SolutionSequence mLeft;
	private final SolutionSequence mRight;
	private final ValueProvider mCondition;
	private final MappingDictionary mDict;

	private ImmutableSet<Solution> mJoinResult = null;

	public LeftOuterJoiningSolutionSequence(final SolutionSequence theLeft, final SolutionSequence theRight,
											final MappingDictionary theDict, final ValueProvider theCondition) {
		mLeft = theLeft;
		mRight = theRight;
		mCondition = theCondition;
		mDict = theDict;
	}

	/**
	 * @param   theSoln     the solution to add
	 * @return              true if the condition is met and the solution is OK to add
	 */
	protected final boolean canAdd(final Solution theSoln) {
		// With no condition, every joined pair is kept.
		if (mCondition == null) {
			return true;
		}

		// The condition is evaluated against the joined solution, with values resolved through the
		// dictionary.
		mCondition.setSolution(new ValueSolution(theSoln, mDict));
        try {
            return mCondition.isTrue();
        }
        catch (ValueProviderException e) {
            // if the expression cannot be evaluated, then the solution is false
            return false;
		}
	}

	private ImmutableSet<Solution> getJoinResult() throws OperatorException {
		if (mJoinResult != null) {
			return mJoinResult;
		}
		else {
			ImmutableSet.Builder<Solution> aJoinResultBuilder = ImmutableSet.builder();

			// an empty right side still keeps every left solution
			if (mLeft.isEmpty()) {
				mJoinResult = aJoinResultBuilder.build();
				return mJoinResult;
			}

			Solution aSoln = null;

			Iteration<Solution, OperatorException> aLeftIter = mLeft.iteration();
			try {
			while (aLeftIter.hasNext()) {
                final Solution aLeft = aLeftIter.next();
				// Tracks whether any right solution both joined with this left solution and passed
				// the condition.
				boolean aLeftAdded = false;

				if (aSoln == null) {
					// One scratch solution is reused for all join attempts, which is why matches
					// are copied before being stored.
					aSoln = aLeft.copy();
					aSoln.clear();
				}

                Iteration<Solution, OperatorException> aRightIter = mRight.iteration();
                try {
                // The right side is re-iterated for each left solution, so it must allow repeated
                // iteration.
                while (aRightIter.hasNext()) {
                    final Solution aRight = aRightIter.next();

					// Check if we can join aLeft and right by variable name
					if (aLeft.getMultiplicity() != 0 && aRight.getMultiplicity() != 0 && aSoln.join(aLeft, aRight)) {
						// Now check if we meet filter condition.
						if (mCondition == null || canAdd(aSoln)) {
							final Solution aCopy = aSoln.copy();

							aJoinResultBuilder.add(aCopy);

							aLeftAdded = true;
						}
					}
				}
				}
				finally {
					aRightIter.close();
				}
				// If no right solution joined with the left one, then return left.
				if (aLeftAdded == false) {
					// The left solution itself, not a copy, is kept when nothing matched. This
					// includes cases where the right side is empty, every pair failed the
					// condition, or multiplicities were zero.
					aJoinResultBuilder.add(aLeft);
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
	public void close() throws OperatorException {
		// The right side is closed even if closing the left side throws.
		try {
			mLeft.close();
		}
		finally {
			mRight.close();
		}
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
		// Reports -1 until contains or iteration has computed the join.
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
