package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * A distinct plan node discards all the duplicate values from its argument.
 *
 */
public interface DistinctPlanNode extends SolutionModifierPlanNode {
	/**
	 * The narrowed return types let callers copy or rebuild without casting.
	 */
	@Override
	DistinctPlanNode copy();
	
	@Override
	DistinctPlanNodeBuilder toBuilder();

	
/**
 * Overrides exist only to narrow return types, so chained builder calls keep the distinct builder
 * type.
 */
interface DistinctPlanNodeBuilder extends UnaryPlanNodeBuilder<DistinctPlanNode>{
		
		@Override
		DistinctPlanNodeBuilder arg(final PlanNode theArg);

		@Override
		DistinctPlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		DistinctPlanNodeBuilder cost(double theCost);
	}
}
