package com.selrobex.drasator.plan.eval.operator.update;

/**
 * An operator for {@link AddPlanNode}
 */
public interface AddOperator extends GraphUpdateOperator {
}
