/*
 * Feeds one chosen attribute of a solution into a primitive sink as a single long. SolutionFunnels
 * picks this when a key has just one attribute.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.google.common.hash.PrimitiveSink;

final class SingleKeySolutionFunnel implements SolutionFunnel {

	private final int mKey;

	public SingleKeySolutionFunnel(final int theKey) {
		mKey = theKey;
	}

	@Override
	public void funnel(final Solution theSolution, final PrimitiveSink thePrimitiveSink) {
		thePrimitiveSink.putLong(theSolution.get(mKey));
	}

	@Override
	public int[] getFunneledAttributes() {
		// Builds a new one-element array on each call.
		return new int[]{
				mKey
		};
	}
}
