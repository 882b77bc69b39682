/*
 * Feeds the values of several chosen attributes of a solution into a primitive sink, one long each
 * in array order, so solutions that agree on those attributes produce the same stream.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.google.common.hash.PrimitiveSink;

final class MultiKeySolutionFunnel implements SolutionFunnel {

	private final int[] mKeys;

	public MultiKeySolutionFunnel(final int[] theKeys) {
		mKeys = theKeys;
	}

	@Override
	public void funnel(final Solution theSolution, final PrimitiveSink thePrimitiveSink) {
		for (int aKey : mKeys) {
			thePrimitiveSink.putLong(theSolution.get(aKey));
		}
	}

	@Override
	public int[] getFunneledAttributes() {
		// Returns the stored array itself, so a caller that changes it changes which attributes
		// are funneled.
		return mKeys;
	}
}
