/*
 * Declares one operation that joins two solutions into one.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface SolutionJoiner {
    Solution join(final Solution theLeft, final Solution theRight);
}
