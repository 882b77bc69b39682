/*
 * Declares an operator that exposes one solution through a deprecated accessor.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface SingletonOperator extends Operator {
    @Deprecated
    Solution getSolution();
}
