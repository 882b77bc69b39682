/*
 * Decides reuse from index orders by comparing the orders the plan was optimized for with the
 * orders the reader offers at execution. If execution offers more orders, the answer is
 * ReplaceNotReused. Otherwise, if any scan in the optimized plan uses an order that is missing at
 * execution, the answer is KeepNotReused; if not, the plan is Reused.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Plan cache reuse strategy that checks whether orders used in chosen query plan
 * present in datasets indexes configuration.
 *
 */
public class ReuseIfOrdersExist implements ReuseDecisionFunction {
    /**
     * Every traversal kind is enabled, so the search reaches scans under all child kinds of the
     * plan.
     */
    private static final Set<PlanNodes.Traverse> TRAVERSE_ALL = EnumSet.allOf(PlanNodes.Traverse.class);
    private final Collection<IndexOrder> mOptimizationOrders;

    public ReuseIfOrdersExist(Collection<IndexOrder> theOrders) {
        mOptimizationOrders = theOrders;
    }

    @Override
    public ReuseDecision decide(Plan theUnoptimizedPlan, Plan theOptimizedPlan, OptimizationContext theContext) {
        Collection<IndexOrder> aExecOrders = theContext.getReader().getOrders();
        // Only the counts are compared here: 3 optimization orders against 4 execution orders
        // gives ReplaceNotReused. Equal counts with different members fall through to the scan
        // check.
        return mOptimizationOrders.size() < aExecOrders.size()
                ? ReuseDecision.ReplaceNotReused
                : usesMissingIndex(theOptimizedPlan, aExecOrders) ? ReuseDecision.KeepNotReused : ReuseDecision.Reused;
    }

    private boolean usesMissingIndex(Plan theOptimizedPlan, Collection<IndexOrder> aExecOrders) {
        // The search stops at the first scan whose order is not in the execution orders.
        return PlanNodes.find(theOptimizedPlan.getNode(), aNode -> aNode instanceof ScanNode && !aExecOrders.contains(((ScanNode) aNode).getOrder()), TRAVERSE_ALL)
                .isPresent();
    }
}
