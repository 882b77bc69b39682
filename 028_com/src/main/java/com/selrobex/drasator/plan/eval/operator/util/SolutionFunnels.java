package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.hash.PrimitiveSink;

/**
 * A set of so-called {@link SolutionFunnel} utilities.
 *
 */
public final class SolutionFunnels {

    private SolutionFunnels() {
        // Static utility class, never instantiated.
        throw new AssertionError();
    }

    private static SolutionFunnel FullSolutionFunnel = new SolutionFunnel() {
        @Override
        public void funnel(Solution theSoln, PrimitiveSink theSink) {
            // Funnels every slot in order; the solution's value is not included.
            int aSize = theSoln.size();
            for (int i = 0; i < aSize; i++) {
                theSink.putLong(theSoln.get(i));
            }
        }

        @Override
        public int[] getFunneledAttributes() {
            return SolutionTable.ALL;
        }
    };

    /**
     * Return a funnel that processes all slots of the solution.
     *
     * @return the funnel
     */
    public static SolutionFunnel all() {
        return FullSolutionFunnel;
    }

    /**
     * Return a funnel that processes only the solution's value.
     *
     * @return the funnel
     */
    public static SolutionFunnel value() {
        return SolutionValueFunnel.Instance;
    }

    /**
     * Return a funnel that processes only the specified key of the solution.
     *
     * @param theKey the keys' column offset
     * @return the funnel
     */
    public static SolutionFunnel of(int theKey) {
        return new SingleKeySolutionFunnel(theKey);
    }

    /**
     * Return a funnel that processes only the specified keys in the solution. If no keys are given, the funnel
     * processes only the solution's value.
     *
     * @param theKeys the keys' column offsets
     * @return the funnel
     */
    public static SolutionFunnel of(int[] theKeys) {
        // Null or empty keys fall back to the value funnel, and a single key uses the single-key
        // funnel.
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

    enum SolutionValueFunnel implements SolutionFunnel {
        Instance;

        @Override
        public void funnel(Solution theSolution, PrimitiveSink thePrimitiveSink) {
            thePrimitiveSink.putLong(theSolution.getValue());
        }

        @Override
        public int[] getFunneledAttributes() {
            // The value funnel reports no key attributes; a fresh empty array is returned each
            // call.
            return new int[0];
        }
    }

}
