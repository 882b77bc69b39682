package com.selrobex.drasator.plan;

/**
 * A plan node that represents that the query result is known to be empty
 */
public interface EmptyNode extends PlanNode, LeafNode {

    /**
     * The return type is narrowed so copies stay typed as EmptyNode.
     */
    @Override
    public EmptyNode copy();

    @Override
    PlanNodeBuilder<EmptyNode> toBuilder();
}
