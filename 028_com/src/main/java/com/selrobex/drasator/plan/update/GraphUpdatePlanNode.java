package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.drasator.stark.Resource;

/**
 * Subinterfaces override toBuilder to return the builder type of their own operation.
 */
public interface GraphUpdatePlanNode extends UpdatePlanNode {
    @Override
    GraphUpdatePlanNodeBuilder<?> toBuilder();

    /**
     * Returns the destination graph.  <code>null</code> means no specific graph, e.g. use the default graph.
     *
     * @return The identifier of the destination graph or <code>null</code>
     */
    Resource getDestinationGraph();

    /**
     * Return the source graph.  <code>null</code> means no specific graph, e.g. use the default graph.
     *
     * @return The identifier of the source graph or <code>null</code>
     */
    Resource getSourceGraph();

    /**
     * Flag indicating if errors should be hidden
     *
     * @return if the operation is silent.
     */
    boolean isSilent();

    /**
     * Options of the operation: on a COPY or ADD, the external compute hints that ExternalComputeOptimizer copies onto it.
     */
    Options options();
}
