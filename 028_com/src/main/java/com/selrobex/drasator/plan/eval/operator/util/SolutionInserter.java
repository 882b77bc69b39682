package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

interface SolutionInserter<T extends Solution, I> {

	/**
	 * Returns the chain head to keep. It may be null, as UniqueInserter returns for a duplicate.
	 */
	T insert(Solution theSolution, I theExisting);

	/**
	 * Return the head of the solution.
	 */
	T head(Solution theSolution);
}
