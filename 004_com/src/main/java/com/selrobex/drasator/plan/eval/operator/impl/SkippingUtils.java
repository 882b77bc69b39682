package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

final class SkippingUtils {

    /**
     * A static utility class; instantiation is refused.
     */
    private SkippingUtils() {
        throw new AssertionError();
    }
    
    /**
     * An implementation of skipTo that iterates over the results from the operator and continues
     * until finding the first entry that has an equal or higher precedence than the incoming solution.
     * 
     * @param theOperator the operator for which skipping should be invoked / supported
     * @param theSolution the solution to skip to
     * @param theComparator the precedence comparator of solutions according to the binding keys
     * @return the first matching solution according to the defined precedence, or null if there is none
     * @throws OperatorException an error processing the result
     */
    public static Solution defaultSkipTo(Operator theOperator, Solution theSolution, SolutionComparator theComparator) throws OperatorException {
        // Linear scan: rows that rank below the target are consumed and discarded, and null is
        // returned once the operator is exhausted.
        while (theOperator.hasNext()) {
            Solution aSoln = theOperator.next();
            if (theComparator.compare(aSoln, theSolution) >= 0) {
                return aSoln;
            }
        }
        return null;
    }
}
