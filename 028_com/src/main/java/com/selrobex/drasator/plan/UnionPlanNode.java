/*
 * Union plan node with two children, whose builder's left and right setters keep the union builder
 * type for chaining.
 */
package com.selrobex.drasator.plan;

public interface UnionPlanNode extends BinaryPlanNode {

    UnionPlanNodeBuilder toBuilder();
    UnionPlanNode copy();

    public static interface UnionPlanNodeBuilder extends BinaryPlanNodeBuilder<UnionPlanNode> {
        UnionPlanNodeBuilder left(PlanNode theLeft);
        UnionPlanNodeBuilder right(PlanNode theRight);
    }
}
