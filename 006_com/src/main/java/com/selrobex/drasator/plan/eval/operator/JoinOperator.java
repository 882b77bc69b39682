package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.filter.ValueProvider;

/**
 * Interface for inner and outer joins.
 *
 */
public interface JoinOperator extends BinaryOperator {

    /**
     * @return <code>true</code> if this is an outer join.
     */
    boolean isOuter();

    /**
     * The join condition as a value provider, per join.
     */
    ValueProvider getCondition();
}
