/*
 * Outcome of a plan cache lookup. It holds the optimized plan, the reuse decision and the cache
 * key; the key is null when the result is made through of.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;

public class PlanReuseResult {

	private final Plan mOptimizedPlan;

	private final ReuseDecision mResult;

	private final PlanCacheKey mPlanCacheKey;

	PlanReuseResult(Plan thePlan, ReuseDecision theResult, PlanCacheKey theCacheKey) {
		mOptimizedPlan = thePlan;
		mResult = theResult;
		mPlanCacheKey = theCacheKey;
	}

	public static PlanReuseResult of(Plan thePlan) {
		return new PlanReuseResult(thePlan, ReuseDecision.New, null);
	}

	/**
	 * Only Reused counts as reuse; New, KeepNotReused and ReplaceNotReused all return false.
	 */
	boolean isReused() {
		return getDecision() == ReuseDecision.Reused;
	}

	public Plan getOptimizedPlan() {
		return mOptimizedPlan;
	}

	public ReuseDecision getDecision() {
		return mResult;
	}

	public PlanCacheKey getPlanCacheKey() {
		return mPlanCacheKey;
	}

	static PlanReuseResult reused(final Plan theOptimizedPlan, final PlanCacheKey theKey) {
		return new PlanReuseResult(theOptimizedPlan, ReuseDecision.Reused, theKey);
	}

	static PlanReuseResult notReused(final Plan theOptimizedPlan, final ReuseDecision theResult, final PlanCacheKey theKey) {
		return new PlanReuseResult(theOptimizedPlan, theResult, theKey);
	}

}
