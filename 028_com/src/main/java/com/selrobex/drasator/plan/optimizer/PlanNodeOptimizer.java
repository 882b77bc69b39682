/*
 * Contract for plan optimizers: optimize yields an OptimizationResult, optimizeNode unwraps its
 * plan node, and each optimizer reports its name and whether it needs current costs.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;

public interface PlanNodeOptimizer {
    default PlanNode optimizeNode(final PlanNode theNode, final OptimizationContext theOptimizationContext) throws DrasatorException {
        return optimize(theNode, theOptimizationContext).getPlanNode();
    }

    OptimizationResult optimize(final PlanNode theNode, final OptimizationContext theOptimizationContext) throws DrasatorException;

    boolean needsUpToDateCosts();

    String name();
}
