/*
 * Plan leaf with no argument and no variables, used as the root node for plans that start from an
 * empty solution binding. Every instance holds the same fixed values, so copying or rebuilding it
 * simply constructs a fresh instance, and visitors dispatch to their SingletonNode overload.
 */
package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;

/**
 * Node is the default root in all plans which are executed from an
 * empty solution binding.
 *
 */
final class SingletonNodeImpl extends AbstractPlanNode implements SingletonNode {

    public SingletonNodeImpl() {
        // Passes 0.0 and 1.0, then six empty variable sets, following the cost-then-cardinality
        // order the unary nodes use, so the node costs nothing and yields exactly one empty row.
        super(0.0, 1.0, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of());
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Singleton;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SingletonNode copy() {
        // Has no fields of its own, so a new instance is an equal copy.
        return new SingletonNodeImpl();
    }

    @Override
    public PlanNodeBuilder<SingletonNode> toBuilder() {
        return new SingletonNodeBuilder();
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof SingletonNodeImpl;
    }

    /**
     * Has no setters of its own, so createNode ignores any builder state and always yields a plain
     * singleton.
     */
    private static final class SingletonNodeBuilder extends AbstractPlanNodeBuilder<SingletonNode> {
        @Override
        protected SingletonNode createNode() {
            return new SingletonNodeImpl();
        }
    }
}
