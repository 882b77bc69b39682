/*
 * Declares the plan node for a pattern-based update. It carries an insert template and a delete
 * template as projections, a where-clause plan that supplies the bindings, and the update dataset.
 * The builder sets each of these parts separately.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;

public interface ModifyPlanNode extends UpdatePlanNode {
	ProjectionPlanNode getInsert();

	ProjectionPlanNode getDelete();

	PlanNode getWhere();

	UpdateQueryDataset getDataset();

	ModifyPlanNodeBuilder toBuilder();

	interface ModifyPlanNodeBuilder extends UpdatePlanNodeBuilder<ModifyPlanNode> {
		ModifyPlanNodeBuilder insert(ProjectionPlanNode theInsert);

		ModifyPlanNodeBuilder delete(ProjectionPlanNode theDelete);

		ModifyPlanNodeBuilder where(PlanNode theWhere);

		ModifyPlanNodeBuilder activeGraph(UpdateQueryDataset theDataset);
	}
}
