/*
 * Static factory for Guava funnels that choose which parts of a solution feed a hash: every
 * column, the solution's getValue, one column, or several columns.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

public final class SolutionFunnels {

    private SolutionFunnels() {
        // Thrown so that even reflective construction of this holder fails.
        throw new AssertionError();
    }

    private static Funnel<Solution> FullSolutionFunnel = new Funnel<Solution>() {
        @Override
        public void funnel(Solution theSoln, PrimitiveSink theSink) {
            int aSize = theSoln.size();

            // Columns go in index order, so the same values in a different order feed a different
            // sequence of longs.
            for (int i = 0; i < aSize; i++) {
                theSink.putLong(theSoln.get(i));
            }
        }
    };

    public static Funnel<Solution> all() {
        return FullSolutionFunnel;
    }

    public static Funnel<Solution> value() {
        return SolutionValueFunnel.Instance;
    }

    public static Funnel<Solution> of(int theKey) {
        return new SingleKeySolutionFunnel(theKey);
    }

    public static Funnel<Solution> of(final int[] theKeys) {
        // A null or empty key array falls back to hashing getValue instead of any column. A single
        // key uses the one-column funnel, so {3} hashes only column 3.
        if (theKeys == null || theKeys.length == 0) {
            return SolutionValueFunnel.Instance;
        }
        else if (theKeys.length == 1) {
            return of(theKeys[0]);
        }
        else {
            return new MultiKeySolutionFunnel(theKeys);
        }
    }

    static enum SolutionValueFunnel implements Funnel<Solution> {
        Instance;

        @Override
        public void funnel(final Solution theSolution, final PrimitiveSink thePrimitiveSink) {
            thePrimitiveSink.putLong(theSolution.getValue());
        }
    }

}
