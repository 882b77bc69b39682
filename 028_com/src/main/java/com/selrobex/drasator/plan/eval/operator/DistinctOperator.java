/*
 * UnaryOperator that is also a SolutionModifier; BaseOperatorVisitor visits its argument.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface DistinctOperator extends UnaryOperator, SolutionModifier {
}
