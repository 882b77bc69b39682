package com.selrobex.drasator.plan.eval.operator.update;

import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * An operator for the update in sparql query
 */
public interface UpdateOperator extends Operator {

    /**
     * Has to response only on {@link Operator#next()} call
     */
    @Override
    Solution next() throws OperatorException;
}
