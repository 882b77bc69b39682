package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.google.common.base.Preconditions;

/**
 * An abstract base implementation for optimizers that are implemented by creating an {@link com.selrobex.drasator.plan.optimizer.OptimizingVisitor} per optimization and using this visitor as an approximation
 * of an endo-morphism on the tree of {@link com.selrobex.drasator.plan.PlanNode}s, implements the other optimizer methods in terms of that visitor.
 */
public abstract class VisitingPlanNodeOptimizer implements PlanNodeOptimizer {

    @Override
    public final PlanNode optimizeNode(final PlanNode node, final OptimizationContext theContext) {
        // A new visitor is created for every call, so no visitor state carries over between
        // optimizations.
        return TransformingPlanNodeVisitor.transform(node, createOptimizingVisitor(theContext));
    }

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
        Preconditions.checkArgument(theNode != null, "Plan node to be optimized should not be null");

        final OptimizingVisitor aVisitor = createOptimizingVisitor(theContext);
        theNode.accept(aVisitor);
        final PlanNode aOptimizedNode = aVisitor.getNode();
        final boolean aUpdatedVars = aVisitor.updatedVars();
        // The var info is recomputed only when the visitor reports changed vars; otherwise the
        // context's info is reused as it is.
        final PlanVarInfo aVarInfo = !aUpdatedVars
                                     ? theContext.getPlanVarInfo()
                                     : PlanVarInfo.create(theContext.getPlanVarInfo(), aOptimizedNode);

        // The reuse decision is taken from the visitor that produced the node.
        return new OptimizationResult(aOptimizedNode, aVarInfo, theContext.getCachedActiveGraph(), aVisitor.getReuseDecisionFunction());
    }

    @Override
    public boolean needsUpToDateCosts() {
        // Optimizers of this kind never ask for refreshed costs before running.
        return false;
    }

    /**
     * Creates the visitor that applies this optimization to the nodes of the tree.
     */
    protected abstract OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext);
}
