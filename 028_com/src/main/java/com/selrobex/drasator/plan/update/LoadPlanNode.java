/*
 * Declares the plan node that loads a source resource into a destination graph. Its builder
 * setters return the load builder type, so calls can be chained.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Resource;

public interface LoadPlanNode extends  GraphUpdatePlanNode {

	LoadPlanNodeBuilder toBuilder();

	interface LoadPlanNodeBuilder extends GraphUpdatePlanNodeBuilder<LoadPlanNode> {
		LoadPlanNodeBuilder destination(Resource theDestination);
		LoadPlanNodeBuilder source(Resource theSource);
		LoadPlanNodeBuilder silent(boolean theIsSilent);
	}
}
