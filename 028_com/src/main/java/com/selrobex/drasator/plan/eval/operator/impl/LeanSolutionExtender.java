/*
 * Extends solutions onto a wider variable set by filling a single LeanSolution, made up front,
 * from each input and its multiplicity.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;

import java.util.Set;

final class LeanSolutionExtender implements SolutionExtender {
	private final LeanSolution mExtendedSolution;

	LeanSolutionExtender(Set<Integer> theVars) {
		mExtendedSolution = new LeanSolutionFactory(theVars).newSolution();
	}

	@Override
	public LeanSolution extend(Solution theSolution) {
		// The same instance is overwritten and returned on every call, so callers must finish with
		// it before extending again.
		Solutions.copyTo(mExtendedSolution, theSolution);
		mExtendedSolution.setMultiplicity(theSolution.getMultiplicity());
		return mExtendedSolution;
	}
}
