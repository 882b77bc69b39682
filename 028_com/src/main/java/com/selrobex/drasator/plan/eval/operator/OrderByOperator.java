/*
 * Marks a unary operator as an ordering solution modifier; it adds no methods.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface OrderByOperator extends UnaryOperator, SolutionModifier {
}
