package com.selrobex.drasator.plan.eval.operator.update;

import com.selrobex.drasator.plan.eval.operator.Operator;

/**
 * An operator for {@link UpdatePlanNode}
 */
public interface UpdateSequenceOperator extends Operator {
    /**
     * The individual operations that make up one SPARQL Update request.
     */
    Iterable<UpdateOperator> getUpdates();
}
