package com.selrobex.drasator.plan.eval.operator.update;

/**
 * An operator for {@link MovePlanNode}
 */
public interface MoveOperator extends GraphUpdateOperator {
}
