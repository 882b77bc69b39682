/*
 * Contract for one optimizer pass: optimize returns an OptimizationResult, and optimizeNode
 * unwraps its plan node. name identifies the pass, and a pass counts as essential unless it
 * overrides essential.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;

public interface PlanNodeOptimizer {

	default PlanNode optimizeNode(PlanNode theNode, OptimizationContext theOptimizationContext) throws DrasatorException {
		return optimize(theNode, theOptimizationContext).getPlanNode();
	}

	public OptimizationResult optimize(PlanNode thePlanNode, OptimizationContext theOptimizationContext) throws DrasatorException;
    
    public boolean needsUpToDateCosts();

	public String name();

	public default boolean essential() {
		return true;
	}
}
