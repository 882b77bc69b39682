package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

/**
 * <p>Represents a node that is a federated service query.</p>
 *
 *
 */
public interface ServicePlanNode extends UnaryPlanNode, BindingPlanNode {

    /**
     * Whether the node is silent.
     * @return true iff node should silently swallow exceptions
     */
    boolean isSilent();

    /**
     * Get the service query for this node.
     * @return the query representing the service
     */
    ServiceQuery getQuery();

    /**
     * {@inheritDoc}
     */
    @Override
    ServicePlanNode copy();

    /**
     * {@inheritDoc}
     */
    @Override
    ServicePlanNodeBuilder toBuilder();

	/**
	 * Builder for service nodes; besides the unary-node settings it carries the silent flag and
	 * the service query.
	 */
	interface ServicePlanNodeBuilder extends UnaryPlanNodeBuilder<ServicePlanNode>{

	    boolean isSilent();

        /**
         * Sets whether the built node swallows exceptions; a silent node promises no assured
         * variables.
         */
        ServicePlanNodeBuilder silent(boolean theSilent);

        /**
         * Required: building without a query fails.
         */
        ServicePlanNodeBuilder query(ServiceQuery theQuery);

        /**
         * {@inheritDoc}
         */
        @Override
        ServicePlanNodeBuilder cost(double theCost);

        /**
         * {@inheritDoc}
         */
        @Override
        ServicePlanNodeBuilder cardinality(Cardinality theCardinality);
    }
}
