/*
 * Pushes a filter down the plan only when the push reaches a virtual graph service, and otherwise
 * leaves the filter where it was. Each filter gets a fresh visitor that pushes it aggressively
 * into the subtree below it. The visitor records whether any service node it transformed holds a
 * virtual service query, and the caller keeps the rewritten subtree only in that case.
 */
package com.selrobex.drasator.virtual.opt;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.PushFilters;
import com.selrobex.drasator.plan.optimizer.PushSingleFilterAggressively;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;

/**
 * Variant of {@link com.selrobex.drasator.plan.optimizer.PushFilters} that only pushes a filter when it reaches a
 * virtual graph service node.
 */
final class PushFiltersToVGs extends PushFilters {

    @Override
    protected PlanNode pushSingleFilter(FilterPlanNode theFilter, OptimizationContext theOptimizationContext) {

        final PushSingleFilterToVG pushVisitor = new PushSingleFilterToVG(theFilter, theOptimizationContext);
        // Filters with an Exists anywhere in their constraint are returned unchanged, before any
        // transform runs.
        if (Expressions.find(theFilter.getConstraint(), expr -> expr instanceof Exists).isFound()) {
            return theFilter;
        }

        final PlanNode result = TransformingPlanNodeVisitor.transform(theFilter.getArg(), pushVisitor);
        // If no virtual service was reached, the rewritten subtree is discarded, so pushes into
        // ordinary services alone never change the plan.
        return pushVisitor.isPushedToVG() ? result : theFilter;
    }

    private static final class PushSingleFilterToVG extends PushSingleFilterAggressively {

        /**
         * Only ever set to true, never reset, so each instance is tied to a single filter.
         */
        private boolean mPushedToVG = false;

        PushSingleFilterToVG(FilterPlanNode theFilter, final OptimizationContext theCxt) {
            super(theFilter, theCxt);
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            // Only virtual services mark the filter as pushed. Non-virtual services still get the
            // filter so that no branch loses it.
            if (theNode.getQuery() instanceof VirtualServiceQuery) {
                mPushedToVG = true;
            }
            return super.transform(theNode);
        }

        boolean isPushedToVG() {
            return mPushedToVG;
        }
    }
}
