package com.selrobex.drasator.plan.optimizer;

/**
 * A {@link VarUpdatingPlanNodeOptimizer} which requires up-to-date cost annotations.
 */
abstract class AlgebraicRewriter extends VarUpdatingPlanNodeOptimizer {
    /**
     * Every subclass inherits this, so rewrites never run on stale cost annotations.
     */
    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }
}
