/*
 * Implements the CREATE node, which names one graph as its source and whose builder rejects a
 * destination. Nodes are created without options, so they carry the empty options from the
 * three-argument base constructor. toBuilder seeds a builder straight from the node's fields, and
 * copy duplicates them by reference.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.google.common.base.Preconditions;
import com.drasator.stark.Resource;

final class CreatePlanNodeImpl extends AbstractGraphUpdatePlanNode implements CreatePlanNode {
    CreatePlanNodeImpl(final boolean theSilent, final Resource theSource, final Resource theDestination) {
        super(theSilent, theSource, theDestination);
    }


    CreatePlanNodeImpl(final CreatePlanNodeImpl theMovePlanNode) {
        super(theMovePlanNode);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof CreatePlanNodeImpl;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Create;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public CreatePlanNodeBuilder toBuilder() {
        // The builder takes the node's fields as they are, including options, without passing them
        // through the setters.
        return new CreatePlanNodeBuilderImpl(this);
    }

    @Override
    public PlanNode copy() {
        return new CreatePlanNodeImpl(this);
    }

    static class CreatePlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<CreatePlanNode> implements CreatePlanNodeBuilder {
        CreatePlanNodeBuilderImpl() {
            super();
        }

        CreatePlanNodeBuilderImpl(final GraphUpdatePlanNode theNode) {
            super(theNode);
        }

        @Override
        public CreatePlanNodeBuilder destination(final Resource theResource) {
            return (CreatePlanNodeBuilder) super.destination(theResource);
        }

        @Override
        public CreatePlanNodeBuilder silent(final boolean theIsSilent) {
            return (CreatePlanNodeBuilder) super.silent(theIsSilent);
        }

        @Override
        public CreatePlanNodeBuilder source(final Resource theResource) {
            return (CreatePlanNodeBuilder) super.source(theResource);
        }

        @Override
        protected void validate() {
            // The base check requires a source. The check after it fails with
            // IllegalStateException when any destination is set, because CREATE names only a
            // single graph.
            super.validate();

            // a destination graph is not allowed
            Preconditions.checkState(mDestination == null, "Cannot specify a destination for a create operation");
        }

        @Override
        protected CreatePlanNode createNode() {
            // Only the flag, source and destination are passed, so options set on the builder do
            // not reach the node.
            return new CreatePlanNodeImpl(mIsSilent, mSource, mDestination);
        }
    }
}
