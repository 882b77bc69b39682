/*
 * Builds solutions of a configured shape: variables and size each return a raw-typed
 * SolutionFactory, so setup can be chained before newSolution. The factory also supplies joiners,
 * extenders, a size function and a SolutionIO.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;

import java.util.Collection;
import java.util.Set;

public interface SolutionFactory<S extends Solution> {
	SolutionFactory variables(final Collection<Integer> theVars);

	SolutionFactory size(final int theSize);

	S newSolution();

	SolutionJoiner<S> createSolutionJoiner(final Collection<Integer> theOrder, final Collection<Integer> theRight);

	SolutionExtender createSolutionExtender(final Set<Integer> theVars);

	int getSolutionSize();

	SizeFunction<Solution> getSizeFunction();

	int[] getVariables();

	SolutionIO<Solution> getSolutionIO();
}
