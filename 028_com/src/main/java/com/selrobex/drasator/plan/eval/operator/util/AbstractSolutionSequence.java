/*
 * Answers size, emptiness and iteration directly from a collection supplied by the subclass, and
 * closing does nothing. Two sequences are equal only when they have the same runtime class and
 * equal backing collections.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Collection;

/**
 * A base, immutable {@link SolutionSequence}
 *
 */
public abstract class AbstractSolutionSequence implements SolutionSequence {

	/**
	 * The solutions
	 */
	protected final Collection<Solution> mSolutions;

	/**
	 * Create a new AbstractSolutionSequence which uses the specified collection for the solutions.
	 * 
	 * @param theSolutions the solutions
	 */
	protected AbstractSolutionSequence(final Collection<Solution> theSolutions) {
		mSolutions = theSolutions;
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
	public boolean isEmpty() {
		return mSolutions.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		return mSolutions.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CloseableIterator<Solution> iterator() {
		return CloseableIterator.toCloseable(mSolutions.iterator());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing getClass rather than using instanceof keeps two different subclasses holding
		// the same solutions from being equal.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AbstractSolutionSequence that = (AbstractSolutionSequence) o;

		return mSolutions.equals(that.mSolutions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// A null collection hashes to 0.
		return mSolutions != null ? mSolutions.hashCode() : 0;
	}
}
