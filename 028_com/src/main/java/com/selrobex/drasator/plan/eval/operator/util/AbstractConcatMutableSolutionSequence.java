package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Map;

/**
 * Provides an appropriate {@link #add(com.selrobex.drasator.plan.eval.operator.Solution)} implementation for a solution sequence that has a
 * 1:1 relationship between a solution and it's multiplicity.
 *
 */
abstract class AbstractConcatMutableSolutionSequence implements MutableSolutionSequence {

	/**
	 * The set of solutions
	 */
	protected final Map<Solution, Solution> mSolutions;

	/**
	 * Create a new AbstractConcatMutableSolutionSequence which will use the specified container for the solutions
	 * 
	 * @param theSolutions the implementation for the solution set.
	 */
	public AbstractConcatMutableSolutionSequence(final Map<Solution, Solution> theSolutions) {
		// Keys and values are the same instances, so a lookup by an equal solution returns the
		// stored one, whose multiplicity can then be changed in place.
		mSolutions = theSolutions;
	}

	/**
	 * Remove all solutions from this sequence.
	 */
	public void clear() {
		mSolutions.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean remove(final Solution theSoln) {
		// Subtracts the given multiplicity from the stored entry, and drops the entry once nothing
		// would remain. For example, stored 5 and removing 2 leaves 3, while removing 5 or more
		// removes it. Returns true whenever an equal solution was present.
		Solution aSoln = mSolutions.get(theSoln);
		if (aSoln != null) {
			if (aSoln.getMultiplicity() > theSoln.getMultiplicity()) {
				aSoln.setMultiplicity(aSoln.getMultiplicity() - theSoln.getMultiplicity());
			}
			else {
				mSolutions.remove(aSoln);
			}
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean add(final Solution theSoln) {
		// Equal solutions are merged by summing multiplicities (3 + 2 gives 5), and the argument
		// is not stored. Only a new solution is put into the map, and the result is always true.
		Solution aSoln = mSolutions.get(theSoln);
		if (aSoln != null) {
			aSoln.setMultiplicity(aSoln.getMultiplicity() + theSoln.getMultiplicity());
		}
		else {
			mSolutions.put(theSoln, theSoln);
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return mSolutions.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		// Counts distinct solutions, not the sum of their multiplicities.
		return mSolutions.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws OperatorException {
		// NOOP
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CloseableIterator<Solution> iterator() {
		return CloseableIterator.toCloseable(mSolutions.values().iterator());
	}
}
