package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;

/**
 * <p>A strategy where the cache is never used.</p>
 */
public class NoReuse implements PlanReuseStrategy {

    @Override
    public PlanReuseResult lookupInCache() {
        // No cache is consulted, so every lookup is a miss.
        return PlanReuseResult.notFound();
    }

    @Override
    public void updateCache(Plan theOptimizedPlan) {
        // no-op
    }
}
