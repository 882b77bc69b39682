/*
 * Key for the plan cache, built from a canonical plan and the names of the active rewritings.
 * Equality also requires the plans' used variables to match, and hashCode includes them so that
 * equal keys hash alike.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

public class PlanCacheKey {

	private final Plan mPlan;

	private final Set<String> mTransformations;

	PlanCacheKey(Plan thePlan, Set<String> theTransformations) {
		mPlan = thePlan;
		// The names are copied into an immutable set, so later changes to the caller's set cannot
		// alter a key that is already stored.
		mTransformations = ImmutableSet.copyOf(theTransformations);
	}

	public Plan getPlan() {
		return mPlan;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final PlanCacheKey that = (PlanCacheKey) obj;
		final PlanVarInfo info = that.getPlan().getVarInfo();
		return mTransformations.equals(that.mTransformations) &&
		       mPlan.equals(that.mPlan) &&
		       // the used variables must match as well
		       info.getUsedVars().equals(mPlan.getVarInfo().getUsedVars());
	}

	@Override
	public int hashCode() {
		return Objects.hash(mTransformations, mPlan, mPlan.getVarInfo().getUsedVars());
	}

}
