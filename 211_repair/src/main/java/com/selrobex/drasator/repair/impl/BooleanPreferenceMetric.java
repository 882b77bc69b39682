package com.selrobex.drasator.repair.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.repair.RepairPlan;
import com.selrobex.drasator.repair.RepairPlanMetric;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Turns a yes/no condition on single operations into a plan cost, and into an operation order that
 * favours operations meeting the condition.
 */
public class BooleanPreferenceMetric implements RepairPlanMetric {
    private final String mName;

    private final Predicate<UpdateOperation> mCondition;

    public BooleanPreferenceMetric(String theName, Predicate<UpdateOperation> theCondition) {
        mName = theName;
        mCondition = theCondition;
    }

    public Predicate<UpdateOperation> getCondition() {
        return mCondition;
    }

    @Override
    public double computeCost(RepairPlan theRepairPlan) {
        int aUnsatisfied = 0; // Number of plan actions that do not satisfy the condition

        for (UpdateOperation aOp : theRepairPlan) {
            if (!mCondition.test(aOp)) {
                aUnsatisfied++;
            }
        }

        // The cost is the share of failing actions, from 0 to 1; for example, 1 failing action out
        // of 4 gives 0.25.
        return (double) aUnsatisfied / theRepairPlan.size();
    }

    /**
     * Builds a fresh comparator on each call, and the result is always present.
     */
    public Optional<Comparator<UpdateOperation>> comparator() {
        Comparator<UpdateOperation> aComparator = (op1, op2) -> {
            
            final int i1 = mCondition.test(op1) ? 1 : 0;
            final int i2 = mCondition.test(op2) ? 1 : 0;
            // Satisfying operations sort first: op1 passing and op2 failing gives 0 - 1 = -1.
            return i2 - i1;
        };

        return Optional.of(aComparator);
    }

    @Override
    public String toString() {
        return mName;
    }
}
