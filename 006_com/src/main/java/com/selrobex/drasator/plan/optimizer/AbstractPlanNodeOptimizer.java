package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

/**
 * A common base implementing the visitor-specific pattern of most optimizers.
 */
public abstract class AbstractPlanNodeOptimizer implements PlanNodeOptimizer {

    /**
     * Base class with logic common to most optimizers.  Delegates to subclass to construct the actual optimizing visitor. {@inheritDoc}
     */
    @Override
    public final PlanNode optimize(final PlanNode theNode, final PlanVarInfo theInfo, final IndexReader theReader) {
        // The visitor is requested anew on every call, so each optimization walks the tree with
        // the visitor the subclass supplies for this reader and info.
        TransformingPlanNodeVisitor aVisitor = createOptimizingVisitor(theReader, theInfo);
        theNode.accept(aVisitor);
        // After the walk the visitor holds the rewritten tree; callers must use this result, since
        // it may be a different node from theNode.
        return aVisitor.getNode();
    }

    /**
     * Returns false be default. Subclasses should override if necessary. {@inheritDoc}
     */
    @Override
    public boolean updatesVariableUsage() {
        // Optimizers that change which variables a plan uses must override this.
        return false;
    }

    /**
     * Returns the TransformingPlanNodeVisitor that does this optimizer's work.
     * 
     * @param theReader An index reader
     * @param theInfo The {@link PlanVarInfo} for the plan to optimize
     * @return the visitor used by this optimizer
     */
    protected abstract TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theInfo);

}
