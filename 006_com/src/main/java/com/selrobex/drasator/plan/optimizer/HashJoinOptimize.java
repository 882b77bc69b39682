/*
 * Visits a plan and looks at each hash join whose left input has a lower cardinality than its
 * right. Such a join may have its operands swapped so that the smaller side is on the right, or,
 * for an outer join, may be marked as left-hashed instead. The swap happens when the right side is
 * large and much larger than the left, or when it would not upset an order that a merge-join
 * ancestor relies on. Children are visited after the swap, so nested joins are handled as well.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

/**
 * Optimizes join nodes set to {@link com.selrobex.drasator.plan.JoinType#Hash} JoinType.
 * <p>
 * The only transformation is assuring that the right side of any join isn't larger than the
 * left side.  This in turn reduces the size of the hash table.
 * </p>
 */
final class HashJoinOptimize extends AbstractPlanNodeOptimizer {

    private static final double MAX_RIGHT_CARDINALITY = 1E5;

    /**
     * Used together with MAX_RIGHT_CARDINALITY: a right side of 300000 rows over a left side of
     * 100000 gives a ratio of 3, which is above 2 and above 1E5, so the swap is forced.
     */
    private static final double RIGHT_LEFT_MIN_RATIO = 2.0;

    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
        return new Visitor();
    }

    private final class Visitor extends TransformingPlanNodeVisitor {

        @Override
        protected PlanNode transform(final JoinPlanNode theNode) {

            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            if (theNode.getJoinType() == JoinType.Hash) {
                swapOperandsIfNeeded(aBuilder);
            }

            aBuilder.getLeft().accept(this);
            // The left result is read now, because visiting the right side overwrites what getNode
            // returns.
            PlanNode aNode = getNode();

            aBuilder.getRight().accept(this);

            return aBuilder.left(aNode).right(getNode()).build();
        }

        void swapOperands(JoinPlanNode.JoinNodeBuilder theNode) {

            // For outer joins the operands stay in place and only the outer type is set to
            // LeftHashedOuter.
            if (theNode.isOuter()) {
                theNode.outer(OuterType.LeftHashedOuter);
            }
            else {
                PlanNode aLeft = theNode.getLeft();

                // The key and the join type are captured and set again along with the exchanged
                // sides.
                int aKeys = theNode.getJoinKey();
                JoinType aJoinType = theNode.getJoinType();
                theNode.left(theNode.getRight())
                       .right(aLeft)
                       .joinKey(aKeys)
                       .joinType(aJoinType);
            }
        }

        private void swapOperandsIfNeeded(JoinPlanNode.JoinNodeBuilder theNode) {
            if (theNode.getLeft().getCardinality() < theNode.getRight().getCardinality() &&
                    (tooMuchGain(theNode) || isSafeToSwap(theNode))) {
                swapOperands(theNode);
            }
        }

        private boolean tooMuchGain(JoinPlanNode.JoinNodeBuilder theNode) {
            double aRightCard = theNode.getRight().getCardinality();
            double aLeftCard = theNode.getLeft().getCardinality();
            return aRightCard > MAX_RIGHT_CARDINALITY && (aRightCard / aLeftCard) > RIGHT_LEFT_MIN_RATIO;
        }

        private boolean isSafeToSwap(JoinPlanNode.JoinNodeBuilder theNode) {

            // If the right side's sort keys contain all of the left side's keys, the swap is
            // accepted at once.
            if (theNode.getRight().getSortType().getSortKeys().containsAll(theNode.getLeft().getSortType().getSortKeys())) {
                return true;
            }

            if (anyParent(Predicates.not(isSafeToSwap(theNode.getSortType(),
                                                      theNode.getRight().getSortType())))) {
                return false;
            }

            return true;
        }

        private Predicate<PlanNode> isSafeToSwap(final SortType theNodeSortType, final SortType theRightSortType) {
            return new Predicate<PlanNode>() {
                @Override
                public boolean apply(PlanNode aParent) {

                    SortType aParentOrder = aParent.getSortType();

                    // A parent whose order is not compatible with this join's order does not block
                    // the swap.
                    if (!aParentOrder.isCompatible(theNodeSortType)) {
                        return true;
                    }

                    if (aParent.getType() == PlanNodeType.Join) {
                        JoinPlanNode aJoinAncestor = (JoinPlanNode) aParent;
                        // Only a merge-join ancestor whose order is compatible with the right
                        // side's order makes the predicate false and so blocks the swap.
                        if (aJoinAncestor.getJoinType() == JoinType.Merge && aJoinAncestor.getSortType().isCompatible(theRightSortType)) {
                            return false;
                        }
                    }

                    return true;
                }
            };
        }
    }
}
