/*
 * A PlanCache that stores nothing. Each get runs the optimizer on the given plan and reports the
 * decision as New with no key, and remove and clear have no effect, so the cache always reports
 * itself empty.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;

import java.util.function.Function;

public class DummyPlanCache implements PlanCache {

	@Override
	public PlanReuseResult get(Plan theUnoptimizedPlan,
	                           OptimizationContext theContext,
	                           Function<Plan, OptimizationResult> theOptimizer) {
		return PlanReuseResult.notReused(theOptimizer.apply(theUnoptimizedPlan).getPlan(), ReuseDecision.New, null);
	}

	@Override
	public void remove(PlanCacheKey theCacheKey) {
		// No-op
	}

	@Override
	public void clear() {
		// No-op
	}

	@Override
	public boolean isEmpty() {
		return true;
	}
}
