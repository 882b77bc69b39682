package com.selrobex.drasator.plan.eval.operator.update;

/**
 * An operator for {@link CreatePlanNode}
 */
public interface CreateOperator extends GraphUpdateOperator {
}
