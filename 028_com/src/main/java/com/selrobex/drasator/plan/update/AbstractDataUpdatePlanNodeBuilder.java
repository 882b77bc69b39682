/*
 * Collects the statement set and dataset for a data-update node through chained setters. validate
 * then checks that both were given before a subclass creates the node.
 */
package com.selrobex.drasator.plan.update;

import com.google.common.base.Preconditions;
import com.drasator.stark.Statement;

import java.util.Set;

public abstract class AbstractDataUpdatePlanNodeBuilder<T extends DataUpdatePlanNode>
        extends AbstractUpdatePlanNodeBuilder<T>
        implements DataUpdatePlanNodeBuilder<T> {
    protected Set<Statement> mGraph;

    protected UpdateQueryDataset mActiveGraph;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validate() {
        // The inherited checks run first, so their failures surface before the missing-data
        // messages below.
        super.validate();

        Preconditions.checkState(mGraph != null, "You must specify data for the update");
        Preconditions.checkState(mActiveGraph != null, "You must specify dataset for the update");
    }

    /**
     * Stores the set as given, without copying it, and returns this builder.
     */
    @Override
    public DataUpdatePlanNodeBuilder<T> graph(final Set<Statement> theGraph) {
        mGraph = theGraph;

        return this;
    }

    @Override
    public DataUpdatePlanNodeBuilder<T> activeGraph(final UpdateQueryDataset theDataset) {
        mActiveGraph = theDataset;

        return this;
    }
}
