package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;

/**
 * <p>
 * The optimization, implementation detail for the {@link OptimizationPipeline}.  When dealing with a merge join as
 * an implementation choice, we want to try to choose solution operations in the join which will lead to the
 * earliest solution being returned where possible.  This optimization ensures we are picking the best ops.
 * </p>
 */
final class MergeJoinOptimize extends AbstractPlanNodeOptimizer {

    @Override
    protected OptimizingVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
        return new Visitor();
    }

    /**
     * The operand choice reads costs off the nodes, so the pipeline must re-cost the plan before
     * this runs.
     */
    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }

    private final class Visitor extends OptimizingVisitor {

        @Override
        protected boolean madeConstantSpecificTransformation() {
            return false;
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {

            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
            // Children are visited first, so the operands compared below are already optimized.
            binaryVisit(theNode, aBuilder);


            // only attempt to optimize the join if this has been assigned merge join
            if (aBuilder.getJoinType() == JoinType.Merge && !aBuilder.isOuter()) {

                // Irreducible costs come from the join's original operands; a zero on the left
                // with a positive cost on the right moves the zero-cost side to the right.
                double aLeftMinCost = Costs.getIrreducibleCost(theNode.getLeft());
                double aRightMinCost = Costs.getIrreducibleCost(theNode.getRight());

                if (aLeftMinCost == 0 && aRightMinCost > 0) {
                    // LHS is static and RHS is non static so swap
                    swapOperands(aBuilder, theNode.getCost());
                }
                else {
                    double aLeftFirstSolnCost = Costs.getFirstSolutionCost(aBuilder.getLeft());
                    double aRightFirstSolnCost = Costs.getFirstSolutionCost(aBuilder.getRight());

                    // Strictly greater, so equal first-solution costs keep the current order.
                    if (aLeftFirstSolnCost > aRightFirstSolnCost) {
                        swapOperands(aBuilder, theNode.getCost());
                    }
                }
                return aBuilder.build();
            }

            return aBuilder.build();
        }

        /**
         * The swapped join keeps the original node's cost.
         */
        private void swapOperands(JoinPlanNode.JoinNodeBuilder theBuilder, double theCost) {
            PlanNode aTmp = theBuilder.getLeft();
            theBuilder.left(theBuilder.getRight()).right(aTmp).cost(theCost);
        }
    }
}
