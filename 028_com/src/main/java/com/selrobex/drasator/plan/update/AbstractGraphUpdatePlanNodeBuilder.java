/*
 * Accumulates the silent flag, source, destination and options for a graph update node. It starts
 * either empty or seeded from an existing node, and each setter returns this builder for chaining.
 * validate demands only a source; each subclass adds its own destination rule.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Contexts;
import com.google.common.base.Preconditions;
import com.drasator.stark.Resource;

public abstract class AbstractGraphUpdatePlanNodeBuilder<T extends GraphUpdatePlanNode>
        extends AbstractUpdatePlanNodeBuilder<T>
        implements GraphUpdatePlanNodeBuilder<T> {
    protected boolean mIsSilent = false;

    protected Resource mSource;

    protected Resource mDestination;

    protected Options mOptions = Options.empty();

    protected AbstractGraphUpdatePlanNodeBuilder() {

    }

    /**
     * Seeds the fields straight from the node's getters rather than through the setters. The
     * values are therefore kept exactly, without passing through Contexts.nullToDefault.
     */
    protected AbstractGraphUpdatePlanNodeBuilder(final GraphUpdatePlanNode theNode) {
        mDestination = theNode.getDestinationGraph();
        mSource = theNode.getSourceGraph();
        mIsSilent = theNode.isSilent();
        mOptions = theNode.options();
    }

    @Override
    public GraphUpdatePlanNodeBuilder<T> silent(final boolean theIsSilent) {
        mIsSilent = theIsSilent;

        return this;
    }

    @Override
    public GraphUpdatePlanNodeBuilder<T> options(final Options theOptions) {
        mOptions = theOptions;

        return this;
    }

    @Override
    public GraphUpdatePlanNodeBuilder<T> destination(final Resource theResource) {
        // Source and destination both pass through Contexts.nullToDefault before being stored.
        mDestination = Contexts.nullToDefault(theResource);

        return this;
    }

    @Override
    public GraphUpdatePlanNodeBuilder<T> source(final Resource theResource) {
        mSource = Contexts.nullToDefault(theResource);

        return this;
    }

    @Override
    protected void validate() {
        Preconditions.checkState(mSource != null, "You must specify a source for the graph operation");
    }
}
