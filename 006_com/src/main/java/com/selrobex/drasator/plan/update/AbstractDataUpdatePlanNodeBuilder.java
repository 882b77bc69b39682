/*
 * Collects the statements for an insert-data or delete-data node through graph and refuses to
 * proceed without them in validate, while each subclass turns the stored graph into its concrete
 * node.
 */
package com.selrobex.drasator.plan.update;

import com.google.common.base.Preconditions;

import org.openrdf.model.Graph;

/**
 * A base {@link com.selrobex.drasator.plan.update.UpdatePlanNodeBuilder} for dealing with data-related updates.
 *
 * @see com.selrobex.drasator.plan.update.AbstractDataUpdatePlanNode
 */
public abstract class AbstractDataUpdatePlanNodeBuilder<T extends DataUpdatePlanNode>
        extends AbstractUpdatePlanNodeBuilder<T>
        implements DataUpdatePlanNodeBuilder<T> {

    /**
     * Stays null until graph is called, and validate rejects that null state after the superclass
     * checks.
     */
    protected Graph mGraph;

    @Override
    protected void validate() {
        super.validate();
        Preconditions.checkState(mGraph != null, "You must specify data for the update");
    }

    @Override
    public DataUpdatePlanNodeBuilder<T> graph(Graph theGraph) {
        mGraph = theGraph;
        return this;
    }
}
