package com.selrobex.drasator.plan;

import java.util.Map;

/**
 * A visitor for plan nodes that will replace an existing plan node with a new node.
 */
public final class ReplacingPlanNodeVisitor extends TransformingPlanNodeVisitor {

    private Map<? extends PlanNode, ? extends PlanNode> mPlanNodeMap;

    public ReplacingPlanNodeVisitor(final Map<? extends PlanNode, ? extends PlanNode> thePlanNodeMap) {
        mPlanNodeMap = thePlanNodeMap;
    }

    public PlanNode replace(final PlanNode thePlan) {
        return transform(thePlan, this);
    }

    @Override
    protected PlanNode defaultTransform(final PlanNode theNode) {
        // The lookup uses the map's equals/hashCode, so an equal node is replaced, not just the
        // same instance. Nodes not in the map are kept.
        PlanNode theNewNode = mPlanNodeMap.get(theNode);

        return theNewNode != null ? theNewNode : theNode;
    }
}
