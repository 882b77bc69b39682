/*
 * Concrete node for a result known to be empty: it passes 0 for both numeric base-constructor
 * arguments and empty sets for every variable set, and holds no state of its own. Because of that,
 * copy and the builder simply create a fresh instance, and canEquals accepts any other
 * EmptyNodeImpl.
 */
package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;

class EmptyNodeImpl extends AbstractPlanNode implements EmptyNode {

    public EmptyNodeImpl() {
        super(0, 0, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of());
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Empty;
    }

    @Override
    public EmptyNode copy() {
        return new EmptyNodeImpl();
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof EmptyNodeImpl;
    }

    @Override
    public PlanNodeBuilder<EmptyNode> toBuilder() {
        return new EmptyNodeBuilder();
    }

    private static final class EmptyNodeBuilder extends AbstractPlanNodeBuilder<EmptyNode> {
        @Override
        protected EmptyNode createNode() {
            return new EmptyNodeImpl();
        }
    }
}
