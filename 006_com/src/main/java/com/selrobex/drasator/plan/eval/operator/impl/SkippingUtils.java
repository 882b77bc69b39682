package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * Internal utility methods to help with skipping operator implementations.
 * <p>
 * This class is mainly used to provide generic implementations of {@link Operator#skipTo}
 * when evaluation engines do not provide their own operator-specific skipping methods.
 * <p>
 * For now this class is only intended for internal use.
 */
final class SkippingUtils {
    
    private SkippingUtils() {
        throw new AssertionError();
    }

    public static Solution defaultSkipTo(Operator theOperator, Solution theSolution, SolutionComparator theComparator) throws OperatorException {
        while (theOperator.hasNext()) {
            Solution aSoln = theOperator.next();
            if (aSoln.getMultiplicity() <= 0) {
                // no other elements.
                break;
            }
            if (theComparator.compare(aSoln, theSolution) >= 0) {
                return aSoln;
            }
        }

        // no value from operator is large enough.
        return null;
    }
}
