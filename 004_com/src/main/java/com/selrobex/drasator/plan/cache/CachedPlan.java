package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;

/**
 * Holder of reused plan node along with associated data needed to decide if this tree could be reused fo another data set.
 */
public final class CachedPlan {
    /**
     * An optimized tree that should be reused.
     */
    private final Plan mOptimizedPlan;

    /**
     * Function that decides if plan could be reused.
     *
     */
    private final ReuseDecisionFunction mDecisionFunction;

    /**
     * Each entry carries its own reuse policy, so entries in one cache can follow different rules.
     */
    public CachedPlan(Plan thePlan, ReuseDecisionFunction theDecisionFunction) {
        mOptimizedPlan = thePlan;
        mDecisionFunction = theDecisionFunction;
    }

    /**
     * Returns the optimized plan to reuse.
     */
    public Plan getOptimizedPlan() {
        return mOptimizedPlan;
    }

    /**
     * Checks if this cached plan is suitable for reuse for given un-optimized plan
     * @param theUnoptimizedPlan the key plan for this the cache entry for cached plan keep
     * @param theContext optimization context, accessible via reader
     * @return the reuse decision
     */
    public ReuseDecision isReusableFor(Plan theUnoptimizedPlan, OptimizationContext theContext) {
        // The function receives the caller's fresh unoptimized plan together with the stored
        // optimized one. It may be stateful, so every call can change later decisions.
        return mDecisionFunction.decide(theUnoptimizedPlan, mOptimizedPlan, theContext);
    }
}
