package com.selrobex.drasator.plan.eval.operator.update;

/**
 * An operator for {@link DeleteDataPlanNode}
 */
public interface DeleteDataOperator extends DataUpdateOperator {
}
