package com.selrobex.drasator.plan.eval.operator.impl;

import java.util.Collection;

/**
 * <p>
 * Class for constructing SolutionJoiner implementations.
 * </p>
 * <p>
 * <b>Warning:</b> A SolutionJoiner instance creates objects that are only valid for the life of the SolutionJoiner instance.
 * </p>
 *
 */
class SolutionJoiners {
	/**
	 * Returns a new basic solution joiner instance.
	 * 
	 * @param theSize the total number of variables.
	 * @return an ArraySolutionJoiner instance.
	 */
	static ArraySolutionJoiner basic(final int theSize) {
		// Each joiner writes into its own ArraySolution with theSize slots.
		return new ArraySolutionJoiner(new ArraySolution(theSize));
	}
	
	/**
	 * A fresh LeanSolutionFactory builds the joiner from the left and right variable sets.
	 */
	static LeanSolutionJoiner lean(final Collection<Integer> theLeft, final Collection<Integer> theRight) {
		return new LeanSolutionFactory().createSolutionJoiner(theLeft, theRight);
	}
}
