package com.selrobex.drasator.plan.eval.operator.update;

/**
 * An operator for {@link LoadPlanNode}
 */
public interface LoadOperator extends GraphUpdateOperator {
}
