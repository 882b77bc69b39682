package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;

/**
 * <p>Interface which encapsulates how {@link com.selrobex.drasator.plan.Plan} caching is implemented.</p>
 */
public interface PlanReuseStrategy {

    /**
     * Looks for a {@link com.selrobex.drasator.plan.Plan} in the cache that could be reused for the plan provided.
     */
    PlanReuseResult lookupInCache();

    /**
     * Updates the cache given an optimized plan.
     */
    void updateCache(Plan theOptimizedPlan);
}
