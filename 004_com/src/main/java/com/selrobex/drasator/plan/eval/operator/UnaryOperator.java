package com.selrobex.drasator.plan.eval.operator;

/**
 * Represents a unary operation in the evaluator, i.e. an operation that is applied to a
 * single subplan.  It provides access to the subplan via {@link #getArg()}.
 *
 *
 */
public interface UnaryOperator extends Operator {

    /**
     * The only subplan; StringRenderer prints it one step deeper than this operator.
     */
    public Operator getArg();

}
