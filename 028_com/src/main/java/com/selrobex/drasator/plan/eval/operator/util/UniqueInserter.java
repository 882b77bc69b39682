package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

final class UniqueInserter implements SolutionInserter<Solution, Solution> {
	@Override
	public Solution insert(Solution theSolution, Solution theExisting) {
		// Requires a non-null chain. An equal solution stops the walk with null. Otherwise the
		// solution is appended at the tail and the head stays the same. Cost is linear in the
		// chain length.
		for (Solution aCurrent = theExisting; !aCurrent.equals(theSolution); aCurrent = aCurrent.getNext()) {
			if (aCurrent.getNext() == null) {
				// at the last element, add and break
				aCurrent.setNext(theSolution);
				theSolution.setNext(null);
				return theExisting;
			}
		}

		// already inserted, return null which will avoid the count effect
		return null;
	}

	@Override
	public Solution head(Solution theSolution) {
		return theSolution;
	}
}
