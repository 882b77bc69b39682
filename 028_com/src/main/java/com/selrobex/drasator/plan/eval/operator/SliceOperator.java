/*
 * Declares a unary solution modifier that reports whether a limit is set.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface SliceOperator extends UnaryOperator, SolutionModifier {
    boolean hasLimit();
}
