/*
 * Implements the ADD node over the shared graph-update base, with a builder that requires both a
 * source and a destination before creating the node. toBuilder rebuilds a builder through the
 * public setters, and copy makes a field-for-field duplicate.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.common.base.Options;
import com.google.common.base.Preconditions;
import com.drasator.stark.Resource;

final class AddPlanNodeImpl extends AbstractGraphUpdatePlanNode implements AddPlanNode {
    protected AddPlanNodeImpl(final boolean theSilent, final Resource theSource, final Resource theDestination, final Options theOptions) {
        super(theSilent, theSource, theDestination, theOptions);
    }

    protected AddPlanNodeImpl(final AddPlanNodeImpl theNode) {
        super(theNode);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof AddPlanNodeImpl;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Add;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public AddPlanNodeBuilder toBuilder() {
        final AddPlanNodeBuilderImpl aBuilder = new AddPlanNodeBuilderImpl();
        // Options are set in a separate statement because options returns the general
        // GraphUpdatePlanNodeBuilder type. Calling it first in the chain would leave the following
        // calls typed as the general builder rather than AddPlanNodeBuilder, and the return type
        // would not match.
        aBuilder.options(options());
        // Unlike the other graph nodes, this goes through the setters, so source and destination
        // pass through Contexts.nullToDefault again.
        return aBuilder
                .destination(getDestinationGraph())
                .source(getSourceGraph())
                .silent(isSilent());
    }

    @Override
    public AddPlanNode copy() {
        return new AddPlanNodeImpl(this);
    }

    public static final class AddPlanNodeBuilderImpl
            extends AbstractGraphUpdatePlanNodeBuilder<AddPlanNode> implements AddPlanNodeBuilder {

        @Override
        public AddPlanNodeBuilderImpl silent(final boolean theIsSilent) {
            return (AddPlanNodeBuilderImpl) super.silent(theIsSilent);
        }

        @Override
        protected AddPlanNode createNode() {
            return new AddPlanNodeImpl(mIsSilent, mSource, mDestination, mOptions);
        }

        /**
         * Extends the inherited source check, because ADD also needs a destination. A builder left
         * without one fails with IllegalStateException.
         */
        @Override
        protected void validate() {
            super.validate();

            // must specify a destination graph
            Preconditions.checkState(mDestination != null, "You must specify a destination graph.");
        }

        @Override
        public AddPlanNodeBuilder destination(Resource theResource) {
            return (AddPlanNodeBuilderImpl) super.destination(theResource);
        }

        @Override
        public AddPlanNodeBuilder source(Resource theResource) {
            return (AddPlanNodeBuilderImpl) super.source(theResource);
        }
    }
}
