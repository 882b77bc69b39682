package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;

import java.util.List;

/**
 * Alters the order a series of joins are combined. Should not add or remove joins, merely reorder them.
 */
interface JoinOrderOptimizer {

	/**
	 * Get the optimal join sequence between the supplied pre-ordered operations.
	 * @param theNodes the nodes to join together
	 * @param theStrategy The strategy in use which provides the supported join mechanisms that will be used for maximizing plans given their capabilities and restrictions.
	 * @param theContext context with cost model and other information used for determining inputs to the search (varies between implementations what is used).
	 * @return The most efficient reordering of the join sequence
	 */
	public PlanNode optimize(List<PlanNode> theNodes, JoinChoiceStrategy theStrategy, OptimizationContext theContext);
}
