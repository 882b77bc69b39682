package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Sets;

import java.util.Collection;

/**
 * A straightforward {@link MutableSolutionSequence} implementation which uses a {@link java.util.HashSet} as the container for the solutions.
 * 
 * <p>
 * The number of elements in this sequence must be small enough such that all of them can reside in memory. Use of this sequence implementation
 * does not participate in a query's memory budget and thus this container should only be used if it is known a prior that the number the sequence
 * is guaranteed to be bound.
 * </p>
 * 
 *
 */
public final class HashSetMutableSolutionSequence extends AbstractSolutionSequence implements MutableSolutionSequence {

	/**
	 * Create a new HashSetSolutionSequence
	 */
	public HashSetMutableSolutionSequence() {
		// Set semantics apply: a duplicate add returns false and multiplicities are never merged,
		// unlike the map-backed concat sequence.
		super(Sets.newHashSet());
	}

	/**
	 * Create a new HashSetSolutionSequence using the specified collection for the solutions.
	 * 
	 * @param theSolutions the solutions
	 */
	public HashSetMutableSolutionSequence(final Collection<Solution> theSolutions) {
		// The collection is copied into a new set, so duplicates in the input collapse to one
		// entry.
		super(Sets.newHashSet(theSolutions));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean add(final Solution theSoln) {
		return mSolutions.add(theSoln);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean remove(final Solution theSoln) {
		return mSolutions.remove(theSoln);
	}
}
