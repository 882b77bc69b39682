/*
 * Contract for caches of optimized plans. get receives the optimizer so that an implementation can
 * produce a plan when nothing is reused; remove evicts a single key and clear evicts everything.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;

import java.util.function.Function;

public interface PlanCache {

	PlanReuseResult get(Plan theUnoptimizedPlan,
	                    OptimizationContext theContext,
	                    Function<Plan, OptimizationResult> theOptimizer);

	void remove(PlanCacheKey theCacheKey);

	void clear();

	boolean isEmpty();
}
