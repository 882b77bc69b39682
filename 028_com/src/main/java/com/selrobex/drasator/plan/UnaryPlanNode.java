package com.selrobex.drasator.plan;

/**
 * Plan node with only one child
 */
public interface UnaryPlanNode extends PlanNode {
    /**
     * The single child of this node.
     */
    PlanNode getArg();
    UnaryPlanNodeBuilder<? extends UnaryPlanNode> toBuilder();
}
