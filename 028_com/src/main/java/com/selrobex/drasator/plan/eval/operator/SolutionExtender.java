/*
 * Declares one operation that extends a solution into another solution.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface SolutionExtender {
    Solution extend(final Solution theSolution);
}
