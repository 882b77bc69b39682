package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

import java.util.Set;

/**
 * <p>
 * A quasi-optimizer that sets the Scan's outputted sort order based on the cooperating Join algorithms
 * </p>
 * <p>
 * This currently is a non-optimizer, but is used to set the index order and sort type of each scan.
 * </p>
 * <p>
 * TODO: Should ScanSortType be part of the PlanNode, or maybe part of the value context instead?
 * </p>
 */
public class SetScanSortType extends AbstractPlanNodeOptimizer {

    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
        return new ScanVisitor(theVarInfo, theReader);
    }

    /**
     * A 'visitor' that sets the sort type for each Scan
     */
    protected class ScanVisitor extends TransformingPlanNodeVisitor {

        /**
         * The join key of the closest enclosing join node, used to select the index order of the Scan
         * nodes below it; -1 if there is none
         */
        protected int mJoinKey = -1;
        protected final PlanVarInfo mPlanVarInfo;
        protected final IndexReader mReader;
        private final boolean mContextIndexEmpty;
        private final long mSingleContext;

        public ScanVisitor(PlanVarInfo thePlanVarInfo, IndexReader theReader) {
            mPlanVarInfo = thePlanVarInfo;
            mReader = theReader;
            // An empty context index makes every scan count as single-context, so every scan is
            // given the all-graphs active graph.
            mContextIndexEmpty = mReader.getContextIndex().size() <= 0;
            mSingleContext = mReader.getContextIndex().getSingleContext();
        }

        @Override
        protected PlanNode transform(ScanNode theNode) {
            Set<IndexOrder> aOrders = mReader.getOrders();
            ScanNode.ScanNodeBuilder aBuilder = theNode.toBuilder();
            // A context that is null or has no bound value becomes -1.
            final long aContext = theNode.getContext() != null && theNode.getContext().hasValue() ? theNode.getContext().getIndex() : -1;
            if (isOnlyContext(aContext)) {
                // all the triples in this scan node are in the same context that is more check-free 
                // ie, it is like all graphs from the point of view of the scan node
                aBuilder.activeGraph(ID.ALL_GRAPHS);
            }
            // mJoinKey is the key of the closest enclosing join, or -1 when the scan is not under
            // any join.
            aBuilder.order(PlanUtil.selectOrder(aOrders, theNode, mPlanVarInfo, mJoinKey))
                    .sortType(PlanUtil.getPossibleSortType(theNode, aOrders));
            return aBuilder.build();
        }

        /**
         * True when the scan's constant context equals the store's single context, or when the
         * context index is empty. A wildcard context never matches the single context.
         */
        private boolean isOnlyContext(final long aContext) {
            return (!ID.isWildcard(aContext) && mSingleContext == aContext) || mContextIndexEmpty;
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            // Scans under this join select their order by this join's key. The previous key is
            // saved so that nodes outside this join keep the key of their own enclosing join.
            int aOldJoinKey = mJoinKey;
            this.mJoinKey = theNode.getJoinKey();

            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            binaryVisit(theNode, aBuilder);
            // Restored only after both children are visited. Without this, later siblings would
            // see this join's key.
            mJoinKey = aOldJoinKey;

            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(NaryJoinPlanNode theNode) {
            int aOldJoinKey = mJoinKey;
            this.mJoinKey = theNode.getJoinKey();

            NaryJoinPlanNode.NaryJoinPlanNodeBuilder aBuilder = theNode.toBuilder();

            naryVisit(theNode, aBuilder);
            mJoinKey = aOldJoinKey;

            return aBuilder.build();
        }
    }
}
