package com.selrobex.drasator.plan;

import com.selrobex.drasator.query.hints.Hint;

import java.util.Map;

/**
 *
 * A {@link PlanNode} which is a place holder for some {@link Hint}s of the child node.
 */
public interface HintNode extends UnaryPlanNode {

	@Override
	HintNodeBuilder toBuilder();

	/**
	 * Hints keyed by name, carried for the single child node this node wraps.
	 */
	Map<String, Hint<?>> hints();
	
	interface HintNodeBuilder extends UnaryPlanNodeBuilder<HintNode> {
		@Override
		HintNodeBuilder arg(PlanNode theNode);

		HintNodeBuilder hints(Map<String, Hint<?>> theHints);
	}
}
