/*
 * Reorders the operators inside each scope of a plan. A visitor rebuilds every ScopeNode
 * bottom-up: it optimizes each child with the same visitor, hands the results and the index reader
 * to the module's join order optimizer, and puts the single node it returns back into the scope
 * before expanding it.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.google.common.collect.Lists;

import java.util.List;

final class JoinOrderNodeOptimizer extends AbstractPlanNodeOptimizer {
    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
        return new Visitor(theReader);
    }

    private class Visitor extends TransformingPlanNodeVisitor {
        private final IndexReader mReader;
        private final JoinOrderOptimizer mJoinOrderOptimizer;

        Visitor(IndexReader theReader) {
            mReader = theReader;
            mJoinOrderOptimizer = OptimizerModule.getJoinOrderOptimizer();
        }

        /**
         * Runs this visitor on a child and returns the node it produced, so nested scopes are
         * reordered before their parent hands them to the join order optimizer.
         */
        private PlanNode optimize(PlanNode theNode) {
            theNode.accept(this);
            return getNode();
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();

            List<PlanNode> aOperatorsToProcess = Lists.newArrayList();

            if (aBuilder.isEmpty()) {
                // Preemptively return if we don't have any operators
                return aBuilder.build();
            }

            // add optimized child nodes
            for (PlanNode aNode : aBuilder.getAllNodes()) {
                aOperatorsToProcess.add(optimize(aNode));
            }

            PlanNode aOptimized = mJoinOrderOptimizer.optimize(aOperatorsToProcess, mReader);

            // The optimized node stands in for the original scans and joins, so those are cleared
            // and the node is added back as a single join.
            aBuilder.clearScans()
                    .clearJoins()
                    .join(aOptimized);

            PlanNode aExpanded = ScopeExpand.expand(aBuilder.build());

            return aExpanded;
        }

    }
}
