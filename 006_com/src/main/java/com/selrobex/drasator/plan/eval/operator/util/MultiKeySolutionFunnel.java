/*
 * Feeds a solution's fields at the given indexes into a hashing sink, one long per index in array
 * order, so the same indexes always yield the same sequence of longs.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

final class MultiKeySolutionFunnel implements Funnel<Solution> {
    private final int[] mKeys;

    public MultiKeySolutionFunnel(final int[] theKeys) {
        mKeys = theKeys;
    }

    @Override
    public void funnel(final Solution theSolution, final PrimitiveSink thePrimitiveSink) {
        for (final int aKey : mKeys) {
            thePrimitiveSink.putLong(theSolution.get(aKey));
        }
    }
}
