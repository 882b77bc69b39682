/*
 * Caches pairs of unoptimized and optimized plans whose constants have been replaced, so a later
 * plan that differs only in constant values can reuse the optimized form. add canonicalizes both
 * plans with one ReplaceConstantsNodeVisitor and files the pair under the plan's variable count.
 * lookup canonicalizes the incoming plan the same way and scans that bucket for an equal
 * unoptimized plan. It then runs its visitor in reverse over the cached optimized plan, which puts
 * the incoming plan's own constants back.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.filter.expr.ReplaceConstantsNodeVisitor;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SimplePlanCache implements PlanCache {
    private static final int CACHE_SIZE = 10;
    private static final int CACHE_LIST_ENTRY_SIZE = 15; // number of plans per group
    private Map<Integer, List<Pair<Plan, Plan>>> mCachedPlans = Collections.synchronizedMap(new HashMap<Integer, List<Pair<Plan, Plan>>>(CACHE_SIZE));

    @Override
    public void add(Plan theUnoptPlan, Plan theOptPlan) {
        ReplaceConstantsNodeVisitor aVisitor = new ReplaceConstantsNodeVisitor();
        theUnoptPlan.getNode().accept(aVisitor);
        PlanNode aUnOptRoot = aVisitor.getNode();
        // The same visitor then walks the optimized plan, and the pair is cached only if that walk
        // leaves the value map at this size.
        int aConstantCount = aVisitor.getValueMap().size();

        theOptPlan.getNode().accept(aVisitor);
        PlanNode aOptRoot = aVisitor.getNode();

        if (aVisitor.getValueMap().size() == aConstantCount) {
            addToCache(theUnoptPlan.getVarInfo().getNumVariables(), Pair.create(Plan.copy(theUnoptPlan, aUnOptRoot), Plan.copy(theOptPlan, aOptRoot)));
        }
    }

    @Override
    public synchronized void clear() {
        mCachedPlans.clear();
    }

    /**
     * Builds a new list instead of changing the stored one, so a lookup iterating a list it took
     * from the map outside this lock never sees that list modified.
     */
    private synchronized void addToCache(final int theCacheKey, final Pair<Plan, Plan> thePair) {
        List<Pair<Plan, Plan>> aPlanList = mCachedPlans.get(theCacheKey);
        aPlanList = aPlanList == null ? new ArrayList<Pair<Plan, Plan>>() : new ArrayList<>(aPlanList);

        // With 15 entries the oldest, at index 14, is dropped before the new pair goes to index 0,
        // so the size stays at 15.
        if (aPlanList.size() >= CACHE_LIST_ENTRY_SIZE) {
            aPlanList.remove(CACHE_LIST_ENTRY_SIZE-1);
        }
        aPlanList.add(0, thePair);
        mCachedPlans.put(theCacheKey, aPlanList);
    }

    @Override
    public Optional<Plan> lookup(final Plan theUnoptPlan) {
        List<Pair<Plan, Plan>> aPlanList = mCachedPlans.get(theUnoptPlan.getVarInfo().getNumVariables());
        if (aPlanList == null) {
            return Optional.absent();
        }

        ReplaceConstantsNodeVisitor aVisitor = new ReplaceConstantsNodeVisitor();
        theUnoptPlan.getNode().accept(aVisitor);
        Plan aCanonicalPlan = Plan.copy(theUnoptPlan, aVisitor.getNode());
        for (Pair<Plan, Plan> aEntry : aPlanList) {
            if (comparePlans(aEntry.first, aCanonicalPlan)) {
                // The visitor still holds the values taken from theUnoptPlan, so reversing it over
                // the cached plan fills in this query's constants.
                return Optional.of(restoreConstants(aEntry.second, theUnoptPlan, aVisitor));
            }
        }
        return Optional.absent();
    }
    
    private Plan restoreConstants(final Plan theOptPlan, final Plan theUnoptPlan, final ReplaceConstantsNodeVisitor theVisitor) {
        // Leaves the visitor in reverse mode; the result takes the query plan's variable info.
        theVisitor.setReverse(true);
        theOptPlan.getNode().accept(theVisitor);
        PlanNode aOptRoot = theVisitor.getNode();
        return Plan.create(aOptRoot, theUnoptPlan.getVarInfo());
    }

    private boolean comparePlans(final Plan theFirstPlan, final Plan theSecondPlan) {
        return comparePlanNodes(theFirstPlan.getNode(), theSecondPlan.getNode());
    }

    private boolean comparePlanNodes(final PlanNode theFirstNode, final PlanNode theSecondNode) {
        PlanNode aLeft = theFirstNode;
        PlanNode aRight = theSecondNode;

        return aLeft.equals(aRight);
    }
}
