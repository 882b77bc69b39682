package com.selrobex.drasator.plan.update;

import com.drasator.stark.Statement;

import java.util.Set;

/**
 * A node that represents a SPARQL <code>DELETE DATA</code> operation.
 *
 */
public interface DeleteDataPlanNode extends DataUpdatePlanNode {

    /**
     * Only graph() is narrowed. activeGraph() still returns the general DataUpdatePlanNodeBuilder.
     */
    interface DeleteDataPlanNodeBuilder extends DataUpdatePlanNodeBuilder<DeleteDataPlanNode> {
        @Override
        DeleteDataPlanNodeBuilder graph(Set<Statement> theGraph);
    }

    @Override
    DeleteDataPlanNodeBuilder toBuilder();
}
