package com.selrobex.drasator.plan.eval.operator;

/**
 * An {@link NaryOperator} that joins all its operands on one variable.
 * An example could be a nary index or hash join on a single variable.
 *
 */
public interface NaryJoinOperator extends NaryOperator {
    /**
     * Variable index on which all operands are joined.
     */
    int getJoinKey();
}
