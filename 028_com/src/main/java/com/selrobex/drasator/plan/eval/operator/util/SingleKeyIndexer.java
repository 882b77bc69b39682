/*
 * Indexes solutions on one slot: the key is that slot's value, and two solutions are compatible
 * exactly when they hold equal values there.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

class SingleKeyIndexer extends BaseIndexer {

	private final int mKey;

	SingleKeyIndexer(final int theKey) {
		mKey = theKey;
	}

	@Override
	protected long getKey(final Solution theSolution) {
		return theSolution.get(mKey);
	}

	@Override
	public boolean compatible(final Solution theFirst, final Solution theSecond) {
		return theFirst.get(mKey) == theSecond.get(mKey);
	}

	@Override
	public int[] getIndexAttributes() {
		return new int[]{mKey};
	}

}
