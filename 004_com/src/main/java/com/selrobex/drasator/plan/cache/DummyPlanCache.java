package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;

import java.util.function.Function;

/**
 * A plan cache implementation that disables caching.
 *
 * Each time {@code get} is called the query plan is optimized and returned.
 */
public class DummyPlanCache implements PlanCache {

    @Override
    public PlanReuseResult get(Plan theUnoptimizedPlan,
                               OptimizationContext theContext,
                               Function<Plan, OptimizationResult> theOptimizer) {
        // Optimizes on every call and stores nothing, which is why remove and clear have no work
        // to do.
        return PlanReuseResult.notReused(theOptimizer.apply(theUnoptimizedPlan).getPlan(), ReuseDecision.New, null);
    }

    @Override
    public void remove(PlanCacheKey theCacheKey) {
    }

    @Override
    public void clear() {
    }
}
