/*
 * Indexes solutions on several attributes: compatible requires every key attribute to hold equal
 * values, and getKey folds those values into a single hash.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

class MultiKeyIndexer extends BaseIndexer {
	private final int[] mKey;

	MultiKeyIndexer(int[] theKey) {
		mKey = theKey;
	}

	@Override
	public boolean compatible(Solution theFirst, Solution theSecond) {
		for (int i = 0; i < mKey.length; ++i) {
			int aAttr = mKey[i];
			if (theFirst.get(aAttr) != theSecond.get(aAttr)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int[] getIndexAttributes() {
		return mKey;
	}

	@Override
	protected long getKey(Solution theSolution) {
		int aHashCode = 17;
		for (int i = mKey.length - 1; i >= 0; --i) {
			long y = theSolution.get(mKey[i]);
			// Walks the keys from last to first; for key values 1 and 2 this gives 31*17+2 = 529,
			// then 31*529+1 = 16400.
			aHashCode = 31 * aHashCode + (int) (y ^ (y >>> 32));
		}
		return aHashCode;
	}
}
