package com.selrobex.drasator.plan.update;

import org.openrdf.model.Graph;

/**
 * A builder for {@link com.selrobex.drasator.plan.update.DataUpdatePlanNode}
 *
 * @see com.selrobex.drasator.plan.update.DataUpdatePlanNode
 */
public interface DataUpdatePlanNodeBuilder<T extends DataUpdatePlanNode> extends UpdatePlanNodeBuilder<T> {

    /**
     * Sets the data to be updated.
     *
     * @param theGraph the statements to be updated
     * @return the current builder
     */
    public DataUpdatePlanNodeBuilder<T> graph(Graph theGraph);
}
