package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PropertyFunction;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;

/**
 * <p>Common superclass for spatial property functions</p>
 *
 * <p>This class provides method for estimating the cost/cardinality of property functions while taking into account the
 * overhead involved with spatial index lookups.</p>
 */
abstract class SpatialPropertyFunction implements PropertyFunction {

    /**
     * THe overhead associated with the cost of using the spatial index as compared to just scanning the triple index
     */
    private final double SPATIAL_OVERHEAD = 10;

    /**
     * The default cost/cardinality estimation for a spatial property function
     *
     * @param theNode the node
     * @param theContext the costing context
     *
     * @throws PlanException
     */
    @Override
    public void estimate(PropertyFunctionPlanNode theNode, Costs.CostingContext theContext) throws PlanException {
        // Cardinality is passed through from the argument; only the cost is scaled by the index
        // overhead.
        theNode.setCardinality(theNode.getArg().getCardinality());
        // For example, an argument cost of 500 yields a cost of 5000.
        theNode.setCost(SPATIAL_OVERHEAD * theNode.getArg().getCost());
    }

    /**
     * A cost estimation that can be used by subclasses when they expect to return a predefined number of results
     *
     * @param theNode the node to annotate
     * @param theCardinality the cardinality of the results
     */
    protected void estimate(PropertyFunctionPlanNode theNode, long theCardinality) {
        // Used when the result count is known up front, so it is marked as probably accurate
        // rather than inherited from the argument.
        theNode.setCardinality(Cardinality.of(theCardinality, Accuracy.PROBABLY_ACCURATE));
        // For example, 20 expected results give a cost of 200.
        theNode.setCost(SPATIAL_OVERHEAD * theCardinality);
    }
}
