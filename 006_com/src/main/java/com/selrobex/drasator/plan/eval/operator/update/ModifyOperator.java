/*
 * An update operator described by an insert projection, a delete projection and a where plan node.
 */
package com.selrobex.drasator.plan.eval.operator.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;

public interface ModifyOperator extends UpdateOperator {

    public ProjectionPlanNode getInsert();

    public ProjectionPlanNode getDelete();

    public PlanNode getWhere();

}
