/*
 * Supplies a visitor that rewrites joins bottom-up and reports no constant-specific changes. A
 * non-outer join with one side, possibly under a sort, that the helper reports as a convertible
 * reasoning node is replaced by that reasoning node, taking the other side as its argument. As the
 * helper stands, it returns null in every case, so each join is rebuilt from its recursively
 * visited children.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;

/**
 * A bottom-up optimizer that will try to fold a non-outer join with a convertible {@link ReasoningPlanNode}
 * into the reasoning node, using the other side of the join as its argument.
 */
public final class ConvertReasoningJoin extends AbstractPlanNodeOptimizer {
    @Override
    protected OptimizingVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
        // A fresh visitor for each call; neither the index reader nor the variable info is used.
        return new Visitor();
    }

    private final class Visitor extends OptimizingVisitor {

        private ReasoningPlanNode getConvertibleReasoningNode(final PlanNode thePlanNode) {
            PlanNode aNode = thePlanNode;
            // One sort wrapper is looked through. Because the rewrite returns the inner reasoning
            // node, such a sort would be dropped from the plan.
            if (aNode instanceof SortPlanNode) {
                aNode = ((SortPlanNode) aNode).getArg();
            }

            if (!(aNode instanceof ReasoningPlanNode)) {
                return null;
            }

            ReasoningPlanNode rnode = (ReasoningPlanNode) aNode;
            // no reasoning node is currently treated as convertible
            return null;
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            PlanNode aLeft = theNode.getLeft();
            PlanNode aRight = theNode.getRight();

            ReasoningPlanNode aLeftConvertible = getConvertibleReasoningNode(aLeft);
            ReasoningPlanNode aRightConvertible = getConvertibleReasoningNode(aRight);

            if (!theNode.isOuter() && (aLeftConvertible != null || aRightConvertible != null)) {
                // When both sides are convertible the left one is used. The other side becomes the
                // argument without being visited further.
                ReasoningPlanNode aReasoningNode = aLeftConvertible != null? aLeftConvertible : aRightConvertible;
                PlanNode aNodeArg = aLeftConvertible == null? aLeft : aRight;
                return aReasoningNode.toBuilder()
                                     .arg(aNodeArg)
                                     .build();
            }
            else {
                JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
                this.binaryVisit(theNode, aBuilder);
                return aBuilder.build();
            }
        }

        @Override
        protected boolean madeConstantSpecificTransformation() {
            // This optimizer never substitutes constants.
            return false;
        }
    }
}
