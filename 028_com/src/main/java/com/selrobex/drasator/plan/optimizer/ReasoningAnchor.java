/*
 * Returns the incoming plan node untouched as an optimization result, bundled with the context's
 * plan variable info, the cached active graph's query dataset and the ALWAYS_REUSE decision
 * function.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;

/**
 * Optimizer which returns the plan unchanged. It is non-optional.
 */
public final class ReasoningAnchor extends VisitingPlanNodeOptimizer {

    public static final String NAME = "reasoning.anchor";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext)
                    throws DrasatorException {
        // The visitor is bypassed here, so no node is rewritten; the context's cached active graph
        // must be non-null or this throws.
        return new OptimizationResult(
                theNode,
                theContext.getPlanVarInfo(),
                theContext.getCachedActiveGraph().getQueryDataset(),
                ReuseDecisionFunctions.ALWAYS_REUSE);
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        // Adds no overrides to OptimizingVisitor, and the optimize override above never calls it.
        return new OptimizingVisitor() {
        };
    }
}
