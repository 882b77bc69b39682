/*
 * Exposes whether a graph-level update is silent, and its source and destination graphs.
 */
package com.selrobex.drasator.plan.eval.operator.update;

import com.drasator.stark.Resource;

/**
 * An operator for {@link AbstractGraphUpdatePlanNode}
 */
public interface GraphUpdateOperator extends UpdateOperator {
    boolean isSilent();

    Resource getDestinationGraph();

    Resource getSourceGraph();
}
