/*
 * Prepends each solution to the existing chain and returns it as the new head, with no duplicate
 * check.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

final class SimpleInserter implements SolutionInserter<Solution, Solution> {

	@Override
	public Solution insert(Solution theSolution, Solution theExisting) {
		// insert into the list as the head
		theSolution.setNext(theExisting);
		return theSolution;
	}

	@Override
	public Solution head(Solution theSolution) {
		return theSolution;
	}
}
