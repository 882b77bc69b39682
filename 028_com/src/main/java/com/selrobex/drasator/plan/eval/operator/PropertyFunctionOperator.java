package com.selrobex.drasator.plan.eval.operator;

import java.util.Set;

/**
 * An {@link Operator} for evaluating a property function.
 *
 */
public interface PropertyFunctionOperator extends Operator, BindsVariables {
    @Override
    default Set<Integer> getBoundVars() {
        return getVars();
    }
}
