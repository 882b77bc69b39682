package com.selrobex.drasator.plan.eval.operator;

/**
 * A UNION operator: all solutions of its left argument, then all solutions of its right argument.
 */
public interface UnionOperator extends BinaryOperator {
}
