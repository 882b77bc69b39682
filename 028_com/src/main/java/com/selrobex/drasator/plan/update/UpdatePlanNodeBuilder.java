/*
 * Builder type tied to the update node type it produces.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNodeBuilder;

public interface UpdatePlanNodeBuilder<T extends UpdatePlanNode> extends PlanNodeBuilder<T>{
}
