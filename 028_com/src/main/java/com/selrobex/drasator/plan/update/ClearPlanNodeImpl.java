/*
 * Implements the CLEAR node, which names a source graph and whose builder rejects a destination.
 * Nodes are created without options, so they carry the empty options from the three-argument base
 * constructor. toBuilder seeds a builder directly from the node's fields, and copy duplicates
 * them.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.google.common.base.Preconditions;
import com.drasator.stark.Resource;

final class ClearPlanNodeImpl extends AbstractGraphUpdatePlanNode implements ClearPlanNode {
    ClearPlanNodeImpl(final boolean theSilent, final Resource theSource, final Resource theDestination) {
        super(theSilent, theSource, theDestination);
    }


    ClearPlanNodeImpl(final ClearPlanNodeImpl theClearPlanNode) {
        super(theClearPlanNode);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof ClearPlanNodeImpl;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Clear;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ClearPlanNodeBuilder toBuilder() {
        // The builder takes the node's fields as they are, options included, without running them
        // through the setters.
        return new ClearPlanNodeBuilderImpl(this);
    }

    @Override
    public PlanNode copy() {
        return new ClearPlanNodeImpl(this);
    }

    static class ClearPlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<ClearPlanNode> implements ClearPlanNodeBuilder {
        ClearPlanNodeBuilderImpl() {
            super();
        }

        ClearPlanNodeBuilderImpl(final GraphUpdatePlanNode theNode) {
            super(theNode);
        }

        @Override
        public ClearPlanNodeBuilder destination(final Resource theResource) {
            return (ClearPlanNodeBuilder) super.destination(theResource);
        }

        @Override
        public ClearPlanNodeBuilder silent(final boolean theIsSilent) {
            return (ClearPlanNodeBuilder) super.silent(theIsSilent);
        }

        @Override
        public ClearPlanNodeBuilder source(final Resource theResource) {
            return (ClearPlanNodeBuilder) super.source(theResource);
        }

        @Override
        protected void validate() {
            // The base check requires a source. The check after it fails with
            // IllegalStateException if any destination was set, since CLEAR takes only a source.
            super.validate();

            // a destination graph is not allowed
            Preconditions.checkState(mDestination == null, "Cannot specify a destination for a clear operation");
        }

        /**
         * Uses only the flag, source and destination, so options set on the builder do not reach
         * the node.
         */
        @Override
        protected ClearPlanNode createNode() {
            return new ClearPlanNodeImpl(mIsSilent, mSource, mDestination);
        }
    }
}
