package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator producing the rows of a VALUES clause. It has no arguments.
 */
public interface ValuesOperator extends Operator {
}
