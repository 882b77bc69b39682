/*
 * Implements the COPY node over the shared graph-update base, with a builder that needs both a
 * source and a destination. Unlike CLEAR and CREATE, the node keeps the builder's options.
 * toBuilder seeds a new builder straight from the node's fields, so it starts with the node's
 * silent flag, graphs and options.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.common.base.Options;
import com.google.common.base.Preconditions;
import com.drasator.stark.Resource;

final class CopyPlanNodeImpl extends AbstractGraphUpdatePlanNode implements CopyPlanNode {
    /**
     * This constructor is package-private, so only code in this package, such as the builder and
     * copy, creates these nodes.
     */
    CopyPlanNodeImpl(final boolean theSilent, final Resource theSource, final Resource theDestination, final Options theOptions) {
        super(theSilent, theSource, theDestination, theOptions);
    }


    CopyPlanNodeImpl(final CopyPlanNodeImpl theCopyPlanNode) {
        super(theCopyPlanNode);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof CopyPlanNodeImpl;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Copy;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public CopyPlanNodeBuilder toBuilder() {
        return new CopyPlanNodeBuilderImpl(this);
    }

    @Override
    public PlanNode copy() {
        return new CopyPlanNodeImpl(this);
    }

    static class CopyPlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<CopyPlanNode> implements CopyPlanNodeBuilder {
        CopyPlanNodeBuilderImpl() {
            super();
        }

        CopyPlanNodeBuilderImpl(final GraphUpdatePlanNode theNode) {
            super(theNode);
        }

        @Override
        public CopyPlanNodeBuilder destination(final Resource theResource) {
            return (CopyPlanNodeBuilder) super.destination(theResource);
        }

        @Override
        public CopyPlanNodeBuilder silent(final boolean theIsSilent) {
            return (CopyPlanNodeBuilder) super.silent(theIsSilent);
        }

        @Override
        public CopyPlanNodeBuilder source(final Resource theResource) {
            return (CopyPlanNodeBuilder) super.source(theResource);
        }

        @Override
        protected void validate() {
            // The base builder checks the source first. A missing destination then fails with
            // IllegalStateException, since COPY writes the source's data into a named target.
            super.validate();

            // must specify a destination graph
            Preconditions.checkState(mDestination != null, "You must specify a destination graph.");
        }

        @Override
        protected CopyPlanNode createNode() {
            // mOptions is passed through, so options set on the builder reach the node.
            return new CopyPlanNodeImpl(mIsSilent, mSource, mDestination, mOptions);
        }
    }
}
