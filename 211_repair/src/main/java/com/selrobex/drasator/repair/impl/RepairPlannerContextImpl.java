/*
 * Holds a fixed snapshot of planner inputs: the constructor copies each collection into a Guava
 * immutable set or list, and the getters hand back those copies.
 */
package com.selrobex.drasator.repair.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.repair.RepairPlanMetric;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class RepairPlannerContextImpl implements RepairPlannerContext {

    private final ImmutableSet<Proof> mProofs;

    private final ImmutableList<RepairPlanMetric> mCostCalculators;

    private final int mMax;

    private final ImmutableSet<UpdateOperation> mRequired;

    private final ImmutableSet<UpdateOperation> mProhibited;

    public RepairPlannerContextImpl(Iterable<Proof> theProofs,
                                    int theMax,
                                    Set<UpdateOperation> theRequiredActions,
                                    Set<UpdateOperation> theProhibitedActions,
                                    List<RepairPlanMetric> theCostCalculators) {
        // Copying means later changes to the caller's collections don't reach the context;
        // duplicates collapse, and Guava rejects null elements with an exception.
        mProofs = ImmutableSet.copyOf(theProofs);
        // The list keeps the metrics' given order and any duplicates, since comparators are built
        // from it.
        mCostCalculators = ImmutableList.copyOf(theCostCalculators);
        // Stored as given, with no range check.
        mMax = theMax;
        mRequired = ImmutableSet.copyOf(theRequiredActions);
        mProhibited = ImmutableSet.copyOf(theProhibitedActions);
    }

    /**
     * The returned collections are immutable, so attempts to modify them throw
     * UnsupportedOperationException.
     */
    @Override
    public int getLimit() {
        return mMax;
    }

    @Override
    public Set<UpdateOperation> getRequiredActions() {
        return mRequired;
    }

    @Override
    public Set<UpdateOperation> getProhibitedActions() {
        return mProhibited;
    }

    @Override
    public Set<Proof> getProofs() {
        return mProofs;
    }

    @Override
    public List<RepairPlanMetric> getMetrics() {
        return mCostCalculators;
    }
}
