package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;

import java.util.function.Function;

/**
 * Maps un-optimized plan ({@link Plan}) by un-optimized plan key ({@link PlanCacheKey})
 */
public interface PlanCache {

    /**
     * Gets an optimized {@link Plan} from the plan cache if available.
     * @param theUnoptimizedPlan the un-optimized plan
     * @param theContext the optimization context
     * @param theOptimizer a function that performs the plan optimization
     * @return an optimized {@link PlanReuseResult} from the plan cache
     */
    PlanReuseResult get(Plan theUnoptimizedPlan,
                        OptimizationContext theContext,
                        Function<Plan, OptimizationResult> theOptimizer);

    /**
     * Removes a given key from the plan cache.
     * @param theCacheKey a plan cache key to remove
     */
    void remove(PlanCacheKey theCacheKey);

    /**
     * Clears the plan cache of all cached optimized plans.
     */
    void clear();

}
