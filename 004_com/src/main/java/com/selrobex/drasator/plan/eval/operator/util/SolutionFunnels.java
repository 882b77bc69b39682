/*
 * Static factories that choose a funnel for the attributes a key is built from. There is one
 * funnel over every value of a solution, one for a single attribute and one for several
 * attributes.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.hash.PrimitiveSink;

public final class SolutionFunnels {

	private SolutionFunnels() {
		throw new AssertionError();
	}

	private static SolutionFunnel FullSolutionFunnel = new SolutionFunnel() {
		@Override
		public void funnel(final Solution theSoln, final PrimitiveSink theSink) {
			// Each value that the solution yields through forEach goes into the sink in iteration
			// order, and the ALL marker stands in for a list of indices.
			theSoln.forEach(theCursor -> theSink.putLong(theCursor.valueID));
		}

		@Override
		public int[] getFunneledAttributes() {
			return SolutionTable.ALL;
		}
	};

	public static SolutionFunnel all() {
		return FullSolutionFunnel;
	}

	public static SolutionFunnel of(int theKey) {
		return new SingleKeySolutionFunnel(theKey);
	}

	public static SolutionFunnel of(int[] theKeys) {
		// A one-element array goes to the single-attribute funnel, so {4} and 4 give the same kind
		// of funnel; an empty array goes to the multi-attribute one.
		if (theKeys.length == 1) {
			return of(theKeys[0]);
		}
		else {
			return new MultiKeySolutionFunnel(theKeys);
		}
	}
}
