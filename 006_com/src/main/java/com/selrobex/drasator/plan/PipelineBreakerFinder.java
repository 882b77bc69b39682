/*
 * Visitor that records a pipeline breaker: the right input of a hash join, or a sort or order node
 * itself; other join types fall through to the base visitor.
 */
package com.selrobex.drasator.plan;

public class PipelineBreakerFinder extends BasePlanNodeVisitor {

    private PlanNode mPipelineBreaker = null;

    PlanNode getPipelineBreaker() {
        return mPipelineBreaker;
    }

    @Override
    public void visit(JoinPlanNode theNode) {
        if (theNode.getJoinType() == JoinType.Hash) {
            mPipelineBreaker = theNode.getRight();
        } else {
            super.visit(theNode);

        }
    }

    @Override
    public void visit(SortPlanNode theNode) {
        mPipelineBreaker = theNode;
    }

    @Override
    public void visit(OrderPlanNode theNode) {
        mPipelineBreaker = theNode;
    }
}
