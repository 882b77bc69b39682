package com.selrobex.drasator.plan.update;

import com.drasator.stark.Statement;

import java.util.Set;

/**
 * Root interface for all {@link UpdatePlanNode update plan nodes} which modify data in the Knowledge Base.
 *
 */
public interface DataUpdatePlanNode extends UpdatePlanNode {

    /**
     * Returns the {@link Statement statements} in the data of the update.
     *
     * @return the set of statements
     */
    Set<Statement> getGraph();

    /**
     * The dataset the update runs against, as set through activeGraph() on the builder.
     */
    UpdateQueryDataset getActiveGraph();
}
