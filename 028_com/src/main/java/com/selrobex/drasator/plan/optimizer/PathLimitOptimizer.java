/*
 * Pushes the row bound of an enclosing limited slice down into path nodes, which are rebuilt with
 * that bound as their limit.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.google.common.math.LongMath;

public final class PathLimitOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor();
    }

    @Override
    public String name() {
        return "path.limit";
    }

    private static final class Visitor extends OptimizingVisitor {

        /**
         * Long.MAX_VALUE means no enclosing slice with a limit.
         */
        private long mLimit = Long.MAX_VALUE;

        @Override
        protected PlanNode transform(SlicePlanNode theNode) {
            long aOld = mLimit;
            long aLimit = theNode.getLimit();
            // The bound is offset plus limit, so offset 5 and limit 10 give 15. A negative limit
            // means no limit and a negative offset counts as 0. saturatedAdd caps an overflowing
            // sum at Long.MAX_VALUE, which then reads as unbounded.
            mLimit = aLimit < 0 ? Long.MAX_VALUE : LongMath.saturatedAdd(aLimit, Math.max(0, theNode.getOffset()));
            PlanNode aResult = super.transform(theNode);
            // Restoring the outer value keeps each bound scoped to its slice's subtree, and an
            // inner unlimited slice hides an outer bound there.
            mLimit = aOld;
            return aResult;
        }

        @Override
        protected PlanNode transform(PathPlanNode theNode) {
            // Paths outside any slice with a limit keep their node unchanged.
            if (mLimit < Long.MAX_VALUE) {
                return theNode.toBuilder().limit(mLimit).build();
            }

            return theNode;
        }
    }
}
