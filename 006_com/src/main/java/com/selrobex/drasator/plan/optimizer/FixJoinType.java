package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.google.common.collect.Iterables;

/**
 * Ensures a plan has the appropriate {@link JoinType} for the joins it contains.  For {@link JoinPlanNode}s that
 * had their join type set to {@link JoinType#Merge merge} upon construction, this will attempt to revert them to a
 * {@link JoinType#Hash hash} join based on whether the left and right nodes of the join can merge.  However, left
 * and right join nodes that are {@link ScanNode scans} that are able to satisfy the merge join conditions by a sort
 * on the left or right side will be transformed to a sort and the conditions will be rechecked.
 */
public final class FixJoinType extends AbstractPlanNodeOptimizer {

    /**
     * Each optimizer run gets its own visitor, bound to the reader and variable info of that run.
     */
    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
        return new Visitor(theReader, theVarInfo);
    }

    private final class Visitor extends TransformingPlanNodeVisitor {

        private final PlanVarInfo mVarInfo;

        private final IndexReader mReader;

        public Visitor(IndexReader theReader, PlanVarInfo theVarInfo) {
            mReader = theReader;
            mVarInfo = theVarInfo;
        }

        @Override
        protected PlanNode transform(final JoinPlanNode theNode) {
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            // Children are rewritten first, so the merge check below sees the operands as they
            // will end up.
            binaryVisit(theNode, aBuilder);

            // Recomputed from the rewritten children, so a join built as hash can become merge,
            // and a merge join can be demoted.
            boolean aCanMerge = OptimizerUtil.canMergeJoin(aBuilder.getJoinKey(), aBuilder.getLeft(), aBuilder.getRight());

            if (aBuilder.getJoinType() == JoinType.Hash && aCanMerge) {
                aBuilder.merge();
            }
            else if (aBuilder.getJoinType() == JoinType.Merge && !aCanMerge) {

                //if we *could* get a merge with a scan using a more appropriate index as long as we know we'd have the
                //capability to do an in-memory sort on top of that, let's transform the scan into a sort(scan) and reevaluate.

                if (couldUseMissingIndex(aBuilder.getLeft(), aBuilder.getJoinKey())) {

                    PlanNode aNewLeft = emulateMissingScan((ScanNode) aBuilder.getLeft(), aBuilder.getJoinKey());
                    aCanMerge = OptimizerUtil.canMergeJoin(aBuilder.getJoinKey(), aNewLeft, aBuilder.getRight());

                    if (aCanMerge) {
                        aBuilder.left(aNewLeft);
                    }
                }

                // The right side is only tried when the left rewrite has not already made a merge
                // possible, so a successful left rewrite is kept as is.
                if (!aCanMerge && couldUseMissingIndex(aBuilder.getRight(), aBuilder.getJoinKey())) {

                    PlanNode aNewRight = emulateMissingScan((ScanNode) aBuilder.getRight(), aBuilder.getJoinKey());
                    aCanMerge = OptimizerUtil.canMergeJoin(aBuilder.getJoinKey(), aBuilder.getLeft(), aNewRight);

                    if (aCanMerge) {
                        aBuilder.right(aNewRight);
                    }
                }

                if (!aCanMerge) {
                    //no scans can use missing index ... set to hash and bail
                    aBuilder.hash();
                    // Once this join is hash, HashJoinOptimize may reorder its operands so the
                    // smaller side is hashed.
                    return new HashJoinOptimize().optimize(aBuilder.build(), mVarInfo, mReader);
                }
            }

            return aBuilder.build();
        }

        private boolean couldUseMissingIndex(PlanNode theNode, int theJoinKey) {
            if (theNode instanceof ScanNode) {

                ScanNode aNode = (ScanNode) theNode;

                // Takes the first FULL_QUADS order that fits the scan. If none fits, it falls back
                // to the scan's own order, which makes the check below false.
                IndexOrder aIndexOrder = Iterables.getFirst(OptimizerUtil.orders(IndexStrategy.FULL_QUADS.getOrders(), aNode, false), aNode.getOrder());

                if (aIndexOrder != aNode.getOrder() && !mReader.getOrders().contains(aIndexOrder)) {
                    // the node would be better satisfied by an index that is not available, check whether we
                    // consider adding this sort as 'acceptable'
                    return isAcceptablySortable(theNode.getCardinality()) && aNode.getSortType().getSingleSortKey() == theJoinKey;
                }
            }
            return false;
        }

        private boolean isAcceptablySortable(double theCardinality) {
            // The bound is exclusive on the estimated cardinality: 999,999 is accepted, 1,000,000
            // is not.
            return theCardinality < 1_000_000;
        }

        private PlanNode emulateMissingScan(ScanNode theNode, int theJoinKey) {
            // Callers cast to ScanNode; this holds because they only pass nodes that passed
            // couldUseMissingIndex.
            assert couldUseMissingIndex(theNode, theJoinKey);
            return PlanNodes.sort().sort(theJoinKey).arg(theNode).build();
        }
    }
}
