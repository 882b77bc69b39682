/*
 * Feeds one column of a solution, chosen by mKey, into a hash sink as a single long, so solutions
 * that agree on that column feed identical input.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

final class SingleKeySolutionFunnel implements Funnel<Solution>{
    private final int mKey;

    public SingleKeySolutionFunnel(final int theKey) {
        mKey = theKey;
    }

    @Override
    public void funnel(final Solution theSolution, final PrimitiveSink thePrimitiveSink) {
        thePrimitiveSink.putLong(theSolution.get(mKey));
    }
}
