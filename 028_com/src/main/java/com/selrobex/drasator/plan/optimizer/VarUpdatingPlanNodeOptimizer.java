package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;

/**
 * An abstract base implementation for optimizers that recompute the variable information of the optimized node.
 */
public abstract class VarUpdatingPlanNodeOptimizer implements PlanNodeOptimizer {

    /**
     * The var info is always recomputed from the optimized node, and the last constructor argument
     * is always true.
     */
    @Override
    public OptimizationResult optimize(final PlanNode theNode, final OptimizationContext theContext) throws DrasatorException {
        final PlanNode aOptimizedNode = optimizeNode(theNode, theContext);
        final PlanVarInfo aVarInfo = PlanVarInfo.create(theContext.getPlanVarInfo(), aOptimizedNode);

        return new OptimizationResult(aOptimizedNode, aVarInfo, theContext.getCachedActiveGraph(), true);
    }


}
