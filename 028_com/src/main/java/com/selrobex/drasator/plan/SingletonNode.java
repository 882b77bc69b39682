package com.selrobex.drasator.plan;

/**
 * <p>A query plan node that represents the fact that a result set should have
 * a single blank solution.</p>
 * <br/>
 */
public interface SingletonNode extends PlanNode, LeafNode {
    /**
     * These overrides narrow the return types so callers need no cast.
     */
    @Override
    SingletonNode copy();

    @Override
    PlanNodeBuilder<SingletonNode> toBuilder();
}
