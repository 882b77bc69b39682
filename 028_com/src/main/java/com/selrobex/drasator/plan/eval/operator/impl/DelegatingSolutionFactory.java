/*
 * Wraps a SolutionFactory of any solution type and forwards the creation of solutions, joiners,
 * extenders and I/O to it, while presenting it as a factory of plain Solution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;

import java.util.Set;

public class DelegatingSolutionFactory implements SolutionFactory<Solution> {

	private final SolutionFactory<?> mFactory;

	public DelegatingSolutionFactory(SolutionFactory<?> theFactory) {
		mFactory = theFactory;
	}

	@Override
	public SolutionFactory variables(Set<Integer> theVars) {
		// Returns the wrapped factory's result directly, so the factory for the narrowed variable
		// set is no longer wrapped.
		return mFactory.variables(theVars);
	}

	@Override
	public Solution newSolution() {
		return mFactory.newSolution();
	}

	/**
	 * Joining and extending are left entirely to the wrapped factory's logic.
	 */
	@Override
	public SolutionJoiner createSolutionJoiner(Set<Integer> theLeftVars, Set<Integer> theRightVars) {
		return mFactory.createSolutionJoiner(theLeftVars, theRightVars);
	}

	@Override
	public SolutionExtender createSolutionExtender(Set<Integer> theExtensionVars) {
		return mFactory.createSolutionExtender(theExtensionVars);
	}

	@Override
	public int[] getVariables() {
		return mFactory.getVariables();
	}

	@Override
	public SolutionIO<Solution> getSolutionIO() {
		return mFactory.getSolutionIO();
	}
}
