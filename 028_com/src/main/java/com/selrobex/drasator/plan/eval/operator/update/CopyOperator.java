package com.selrobex.drasator.plan.eval.operator.update;

/**
 * An operator for {@link CopyPlanNode}
 */
public interface CopyOperator extends GraphUpdateOperator {
}
