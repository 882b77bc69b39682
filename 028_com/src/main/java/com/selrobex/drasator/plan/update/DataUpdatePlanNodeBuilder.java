/*
 * Setter contract for data-update builders. Each call stores one part of the node and returns the
 * builder so the calls can be chained.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Statement;

import java.util.Set;

public interface DataUpdatePlanNodeBuilder<T extends DataUpdatePlanNode> extends UpdatePlanNodeBuilder<T> {

    /**
     * @see DataUpdatePlanNode#getGraph()
     */
    DataUpdatePlanNodeBuilder<T> graph(Set<Statement> theGraph);

    /**
     * @see DataUpdatePlanNode#getActiveGraph()
     */
    DataUpdatePlanNodeBuilder<T> activeGraph(UpdateQueryDataset theDataset);
}
