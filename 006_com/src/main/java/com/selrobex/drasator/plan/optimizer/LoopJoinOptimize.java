/*
 * Rewrites every join bottom-up, visiting the left child and then the right. For inner loop joins
 * it places the child with the higher cardinality on the left; other joins are only rebuilt with
 * their transformed children.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

final class LoopJoinOptimize extends AbstractPlanNodeOptimizer {
    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
        return new Visitor();
    }

    private final class Visitor extends TransformingPlanNodeVisitor {

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            aBuilder.getLeft().accept(this);
            PlanNode aLeft = getNode();

            aBuilder.getRight().accept(this);
            PlanNode aRight = getNode();

            if (theNode.getJoinType() == JoinType.Loop && !theNode.isOuter()) {
                // Swaps only when the right cardinality is strictly greater: left 10 and right 500
                // become left 500 and right 10, while equal values keep their order. Outer loop
                // joins are never swapped.
                if (aRight.getCardinality() > aLeft.getCardinality()) {
                    PlanNode aTmp = aLeft;
                    aLeft = aRight;
                    aRight = aTmp;
                }
            }

            return aBuilder.left(aLeft)
                           .right(aRight)
                           .build();
        }
    }
}
