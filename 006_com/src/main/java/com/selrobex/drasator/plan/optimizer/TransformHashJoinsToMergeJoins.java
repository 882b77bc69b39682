package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

/**
 * <p>
 * An optimizer that replaces eligible hash {@link JoinPlanNode joins} with merge joins.
 * </p>
 * <p>
 * If both operands are already sorted on the join key, the join simply becomes a merge join. Otherwise, if the hashed
 * operand is small enough (or the join is sparse) and the other operand is sorted on the join key, the hashed operand
 * is sorted on the join key and the join becomes a merge join.
 * </p>
 *
 */
public final class TransformHashJoinsToMergeJoins extends AbstractPlanNodeOptimizer {

    /**
     * Hashed operands with less rows than this may always be sorted for a merge join
     */
    private static final double HASHTABLE_SIZE_LOW_THRESHOLD = 20000;

    /**
     * Hashed operands with at least this many rows are never sorted for a merge join
     */
    static final double HASHTABLE_SIZE_UPPER_THRESHOLD = 1e6;

    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader,
                                                                  final PlanVarInfo theVarInfo) {
        return new Visitor();
    }

    public static boolean possible(PlanNode theHashedPart, PlanNode theIterationPart, int theJoinKey,
                                   double theJoinCardinality) {
        // The hashed side must be under 20000 rows or the join must be sparse. The iteration side
        // must already be sorted on the key, and the hashed side must stay under 1e6 rows. For
        // example, hashed 50000, iteration 10000 and join 3000 qualifies if the iteration side is
        // sorted.
        return (theHashedPart.getCardinality() < HASHTABLE_SIZE_LOW_THRESHOLD || sparseJoin(theIterationPart
                .getCardinality(), theJoinCardinality))
                && theIterationPart.getSortType().isCompatible(theJoinKey)
                && theHashedPart.getCardinality() < HASHTABLE_SIZE_UPPER_THRESHOLD;

    }

    /**
     * True if join results are less than half of the iteration part
     *
     * @param theRightCardinality the cardinality of the iteration part
     * @param theJoinCardinality the cardinality of the join
     * @return true if most of the iteration part doesn't fit to any hashed row
     */
    private static boolean sparseJoin(final double theRightCardinality, final double theJoinCardinality) {
        // For example, an iteration part of 1000 rows with a join of 400 rows is sparse, since 800
        // < 1000.
        return 2 * theJoinCardinality < theRightCardinality;
    }

    private final class Visitor extends TransformingPlanNodeVisitor {

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
            // Children are rewritten first, so their sort types reflect sorts added below this
            // join.
            binaryVisit(theNode, aBuilder);

            if (aBuilder.getJoinType() == JoinType.Hash) {
                if (canMergeJoin(aBuilder)) {
                    aBuilder.merge();
                }
                else {
                    int aSortKey = -1;
                    OuterType aOuterType = aBuilder.getOuterType();
                    // The result is the join key when a sort can be added on the hashed side,
                    // otherwise -1.
                    if ((aSortKey = transformableToMergeJoin(aBuilder, true)) >= 0) {
                        PlanNode aFormerHashed = getHashedOperator(aBuilder);
                        SortPlanNode aSortNode = PlanNodes.sort().arg(aFormerHashed)
                                                                               .sort(aSortKey)
                                                                               .build();
                        replaceHashedChild(aBuilder, aSortNode);
                        aBuilder.merge();
                    }
                    aBuilder.outer(aOuterType);
                }
            }
            return aBuilder.build();
        }

        private void replaceHashedChild(JoinPlanNode.JoinNodeBuilder theNode, SortPlanNode aSortNode) {
            // LeftHashedOuter hashes the left child. Every other outer type, including none,
            // hashes the right child.
            if (theNode.getOuterType() == OuterType.LeftHashedOuter) {
                theNode.left(aSortNode);
            }
            else {
                theNode.right(aSortNode);
            }
        }

        private boolean canMergeJoin(JoinPlanNode.JoinNodeBuilder theNode) {
            return OptimizerUtil.canMergeJoin(theNode.getJoinKey(), theNode.getLeft(), theNode.getRight());
        }

        private PlanNode getHashedOperator(JoinPlanNode.JoinNodeBuilder theNode) {
            return theNode.getOuterType() == OuterType.LeftHashedOuter ? theNode.getLeft() : theNode.getRight();
        }

        private PlanNode getNonHashedOperator(JoinPlanNode.JoinNodeBuilder theNode) {
            return theNode.getOuterType() == OuterType.LeftHashedOuter ? theNode.getRight() : theNode.getLeft();
        }

        protected int transformableToMergeJoin(final JoinPlanNode.JoinNodeBuilder theNode, final boolean theAttemptSwapping) {

            // The first attempt moves the larger operand to the left, leaving the smaller one as
            // the hashed side.
            OuterType aOuterType = theNode.getOuterType();
            if (theAttemptSwapping && theNode.getLeft().getCardinality() < theNode.getRight().getCardinality()) {
                swapOperands(theNode);
            }
            int aHashedKey = theNode.getJoinKey();
            // The sort key is always the join key itself.
            int aResult = theNode.getJoinKey();

            PlanNode aHashedOperator = getHashedOperator(theNode);

            if (possible(aHashedOperator, getNonHashedOperator(theNode), aHashedKey, theNode.getCardinality())) { return aResult; }
            else if (theAttemptSwapping) {
                if (theNode.isOuter() && theNode.getOuterType() != aOuterType) {
                    theNode.outer(aOuterType);
                }
                else {
                    swapOperands(theNode);
                }
                // Passing false limits this to one extra attempt, so the recursion is at most one
                // level deep.
                int aTransformed = transformableToMergeJoin(theNode, false);
                if (aTransformed != -1) { return aTransformed; }
                else { // restore the original operand order
                    swapOperands(theNode);
                }
            }

            return -1;
        }

        private void swapOperands(JoinPlanNode.JoinNodeBuilder theNode) {
            // Outer joins keep their children in place. Only the hashed side is switched to the
            // left.
            if (theNode.isOuter()) {
                if (theNode.getOuterType() != OuterType.LeftHashedOuter) {
                    theNode.outer(OuterType.LeftHashedOuter);
                }
            }
            else {
                PlanNode aLeft = theNode.getLeft();
                // Join key and join type are carried over explicitly while the children trade
                // places.
                int aJoinKey = theNode.getJoinKey();
                JoinType aJoinType = theNode.getJoinType();
                theNode.left(theNode.getRight())
                       .right(aLeft)
                       .joinKey(aJoinKey)
                       .joinType(aJoinType);
            }
        }
    }

}
