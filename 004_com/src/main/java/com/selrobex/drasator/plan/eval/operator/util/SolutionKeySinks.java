/*
 * Factories for key sinks, plus a helper that runs a funnel over a solution into a sink and takes
 * the resulting key.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.google.common.hash.Funnel;

public final class SolutionKeySinks {

	private SolutionKeySinks() {
		throw new AssertionError();
	}

	public static SolutionKey keyFor(final SolutionKeySink theSink, final Funnel<Solution> theSolutionFunnel, final Solution theSoln) {
		// The key is built from the longs this funnel puts into the sink, so the sink must have
		// room for as many values as the funnel writes.
		theSolutionFunnel.funnel(theSoln, theSink);
		return theSink.getKey();
	}

	public static SolutionKeySink one() {
		return new SingleKeySink();
	}

	public static SolutionKeySink many(final int theSize) {
		return new MultiKeySink(theSize);
	}

	public static SolutionKeySink of(final int theSize) {
		// A size of 1 gives the single-value sink; any other size, including 0, gives the
		// multi-value one.
		return theSize == 1 ? one() : many(theSize);
	}
}
