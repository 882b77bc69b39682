package com.selrobex.drasator.plan.eval.operator;

/**
 * A MINUS operator
 *
 */
public interface MinusOperator extends BinaryOperator {
}
