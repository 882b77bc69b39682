package com.selrobex.drasator.plan.eval.operator.update;

/**
 * An operator for {@link InsertDataPlanNode}
 */
public interface InsertDataOperator extends DataUpdateOperator {
}
