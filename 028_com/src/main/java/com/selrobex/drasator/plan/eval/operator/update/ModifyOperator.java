/*
 * Exposes the parts of a modify update: the projected insert and delete templates, the WHERE plan
 * and the dataset it runs against.
 */
package com.selrobex.drasator.plan.eval.operator.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;

/**
 * An operator for {@link ModifyPlanNode}
 */
public interface ModifyOperator extends UpdateOperator {
    ProjectionPlanNode getInsert();

    ProjectionPlanNode getDelete();

    PlanNode getWhere();

    UpdateQueryDataset getDataset();
}
