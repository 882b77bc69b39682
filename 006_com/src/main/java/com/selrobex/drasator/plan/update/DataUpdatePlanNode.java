package com.selrobex.drasator.plan.update;

import org.openrdf.model.Graph;

/**
 * A {@link UpdatePlanNode plan node} for SPARQL 1.1 Update operations that
 * perform updates using explicit data statements.
 *
 * @see UpdatePlanNodes#delete(org.openrdf.model.Graph)
 * @see UpdatePlanNodes#insert(org.openrdf.model.Graph)
 */
public interface DataUpdatePlanNode extends UpdatePlanNode {

    /**
     * Returns the data that this update will use.
     *
     * @return the data statements to be updated
     */
    public Graph getGraph();
}
