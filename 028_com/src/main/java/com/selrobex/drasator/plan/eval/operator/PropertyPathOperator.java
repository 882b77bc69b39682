package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.QueryTerm;

/**
 * An {@link Operator} for evaluating a property path expression.
 *
 */
public interface PropertyPathOperator extends Operator, BindsVariables {
    /**
     * Start, end and context terms of the path pattern.
     */
    QueryTerm getStart();

    QueryTerm getEnd();

    QueryTerm getContext();
}
