package com.selrobex.drasator.plan.eval.operator;

/**
 * A (logical) operator with an abitrary number of operands.
 *
 */
public interface NaryOperator extends Operator {
    Operator[] getOperands();

    /**
     * Returns an operator of this kind over the given operands.
     */
    NaryOperator copyForArguments(Operator... theOperands);
}
