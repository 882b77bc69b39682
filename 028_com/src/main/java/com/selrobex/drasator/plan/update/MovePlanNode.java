/*
 * Declares the plan node that moves a source graph's contents into a destination graph. Its
 * builder setters return the move builder type, so calls can be chained.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Resource;

public interface MovePlanNode extends GraphUpdatePlanNode {
	MovePlanNodeBuilder toBuilder();

	interface MovePlanNodeBuilder extends GraphUpdatePlanNodeBuilder<MovePlanNode> {
		MovePlanNodeBuilder destination(Resource theDestination);
		MovePlanNodeBuilder source(Resource theSource);
		MovePlanNodeBuilder silent(boolean theIsSilent);
	}
}
