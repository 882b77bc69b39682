/*
 * Declares the CLEAR node type and its builder. The builder's setters and toBuilder are narrowed
 * to ClearPlanNodeBuilder, so calls can be chained without casts.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Resource;

/**
 * A node that represents a SPARQL <code>CLEAR</code> operation.
 *
 */
public interface ClearPlanNode extends GraphUpdatePlanNode {

    public interface ClearPlanNodeBuilder extends GraphUpdatePlanNodeBuilder<ClearPlanNode> {
        @Override
        ClearPlanNodeBuilder destination(Resource theResource);

        @Override
        ClearPlanNodeBuilder source(Resource theResource);

        @Override
        ClearPlanNodeBuilder silent(boolean theIsSilent);
    }

    @Override
    ClearPlanNodeBuilder toBuilder();
}
