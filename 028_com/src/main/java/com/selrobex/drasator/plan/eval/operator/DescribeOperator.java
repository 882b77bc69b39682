/*
 * UnaryOperator subtype whose argument BaseOperatorVisitor does not visit.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface DescribeOperator extends UnaryOperator {
}
