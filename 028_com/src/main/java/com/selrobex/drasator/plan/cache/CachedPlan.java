/*
 * Pairs an optimized plan with the function that decides, for each incoming unoptimized plan
 * context, whether that plan may be reused.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;

final class CachedPlan {

	private final Plan mOptimizedPlan;

	private final ReuseDecisionFunction mDecisionFunction;

	CachedPlan(final Plan thePlan, final ReuseDecisionFunction theDecisionFunction) {
		mOptimizedPlan = thePlan;
		mDecisionFunction = theDecisionFunction;
	}

	Plan getOptimizedPlan() {
		return mOptimizedPlan;
	}

	ReuseDecision isReusableFor(final PlanCacheContext theUnoptimizedPlanContext) {
		return mDecisionFunction.decide(theUnoptimizedPlanContext, mOptimizedPlan);
	}
}
