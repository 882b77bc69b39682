/*
 * Plan nodes that perform updates; toBuilder is narrowed to return an update builder.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;

public interface UpdatePlanNode extends PlanNode {
	@Override
	UpdatePlanNodeBuilder<? extends UpdatePlanNode> toBuilder();
}
