package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;

import java.util.function.Function;

/**
 * <p>A cache where the first plan you add will be the one that is always returned if there's a possible match.</p>
 */
public class AlwaysReuse implements PlanReuseStrategy {

    private final PlanCache mCache;

    private final Plan mPlan;

    public AlwaysReuse(PlanCache theCache, Plan thePlan) {
        mCache = theCache;
        mPlan = thePlan;
    }

    @Override
    public PlanReuseResult lookupInCache() {
        return mCache.lookup(mPlan, reuseFunction());
    }

    @Override
    public void updateCache(Plan theOptimizedPlan) {
        mCache.add(mPlan, theOptimizedPlan, cacheFunction());
    }

    /**
     * The decision ignores both plans, so any candidate the cache returns for mPlan is reported as
     * Reused.
     */
    static ReuseDecisionFunction reuseFunction() {
        return (theUnoptimizedPlan, theCachedPlan) -> PlanReuseResult.Result.Reused;
    }

    static Function<Plan, CachedPlan> cacheFunction() {
        // Stores the optimized plan as given, wrapped in a CachedPlan that always returns it.
        return thePlan -> () -> thePlan;
    }
}
