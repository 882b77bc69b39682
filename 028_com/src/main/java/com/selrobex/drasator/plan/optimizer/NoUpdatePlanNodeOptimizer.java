/*
 * Base for optimizers that skip cost refresh: optimize wraps the result of optimizeNode with the
 * context's var info and cached active graph, passed on unchanged.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;

public abstract class NoUpdatePlanNodeOptimizer implements PlanNodeOptimizer {

	@Override
	public boolean needsUpToDateCosts() {
		return false;
	}

	@Override
	public OptimizationResult optimize(final PlanNode theNode, final OptimizationContext theContext) throws DrasatorException {
		// The last argument is always true here.
		return new OptimizationResult(optimizeNode(theNode, theContext),
		                              theContext.getPlanVarInfo(),
                                      theContext.getCachedActiveGraph(),
		                              true);
	}
}
