package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;

import org.openrdf.model.IRI;

/**
 * Base for service queries answered by a virtual graph; the query counts as closed whenever that
 * graph is unavailable.
 */
public abstract class AbstractVirtualGraphServiceQuery extends ServiceQuery {

    /**
     * The virtual graph.
     */
    protected ExtendedVirtualGraph mVg;

    /**
     * Create a new {@link AbstractVirtualGraphServiceQuery}
     *
     * @param theVg the virtual graph.
     * @param theUri the uri of the service.
     * @param theBody the query body.
     */
    public AbstractVirtualGraphServiceQuery(ExtendedVirtualGraph theVg, IRI theUri, PlanNode theBody) {
        super(theUri, theBody);
        mVg = theVg;
    }

    @Override
    public boolean isBodySparqlQuery() {
        return true;
    }

    @Override
    public boolean isClosed() {
        // Closed state follows the graph's availability, so a graph going offline closes the query
        // without an explicit close call.
        return !mVg.isAvailable();
    }
}
