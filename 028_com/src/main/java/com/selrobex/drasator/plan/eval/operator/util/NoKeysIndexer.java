/*
 * Sends every solution to slot 0 and treats every pair as compatible, so a table using it holds a
 * single chain.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

class NoKeysIndexer implements SolutionIndexer {

	static final int[] NO_KEYS = new int[0];

	@Override
	public int getIndex(Solution theSolution, int theUpperBound) {
		return 0;
	}

	@Override
	public boolean compatible(Solution theFirst, Solution theSecond) {
		return true;
	}

	@Override
	public int[] getIndexAttributes() {
		return NO_KEYS;
	}
}
