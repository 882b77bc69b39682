/*
 * Setter contract shared by the ADD, CLEAR, COPY and CREATE builders. Each setter returns this
 * general builder type; the node-specific builder interfaces narrow destination, source and
 * silent, while options keeps this return type.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.drasator.stark.Resource;

public interface GraphUpdatePlanNodeBuilder<T extends GraphUpdatePlanNode> extends UpdatePlanNodeBuilder<T> {

    /**
     * @see GraphUpdatePlanNode#getDestinationGraph()
     */
    GraphUpdatePlanNodeBuilder<T> destination(Resource theResource);

    /**
     * @see GraphUpdatePlanNode#getSourceGraph()
     */
    GraphUpdatePlanNodeBuilder<T> source(Resource theResource);

    /**
     * @see GraphUpdatePlanNode#isSilent()
     */
    GraphUpdatePlanNodeBuilder<T> silent(boolean theIsSilent);

    /**
     * @see GraphUpdatePlanNode#options()
     */
    GraphUpdatePlanNodeBuilder<T> options(Options theOptions);
}
