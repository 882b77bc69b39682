package com.selrobex.drasator.plan.eval.operator.update;

/**
 * An operator for {@link ClearPlanNode}
 */
public interface ClearOperator extends GraphUpdateOperator {
}
