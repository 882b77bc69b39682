/*
 * Collects the longs put into it and, on each getKey call, returns them as a multi-value key and
 * resets for the next solution.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.SolutionKey;

import java.util.Arrays;

final class MultiKeySink extends SolutionKeySink {

	private final long[] mKeys;
	private int mIndex = 0;

	public MultiKeySink(final int theSize) {
		mKeys = new long[theSize];
		mIndex = 0;
	}

	@Override
    public void addToKey(final long theLong) {
		// Adding more longs than the size given at construction runs past the array and throws.
		mKeys[mIndex++] = theLong;
	}

	@Override
    public SolutionKey getKey() {
		// The copy holds only the values added since the last reset, so the key keeps its own
		// array and the clearing below cannot change it.
		MultiSolutionKey aKey = new MultiSolutionKey(Arrays.copyOf(mKeys, mIndex));

		mIndex = 0;
		Arrays.fill(mKeys, 0L);

		return aKey;
	}
}
