/*
 * Declares the CREATE node type and its builder. The builder's setters and toBuilder are narrowed
 * to CreatePlanNodeBuilder, so calls can be chained without casts.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Resource;

/**
 * A node that represents a SPARQL <code>CREATE</code> operation.
 *
 */
public interface CreatePlanNode extends GraphUpdatePlanNode {

    public interface CreatePlanNodeBuilder extends GraphUpdatePlanNodeBuilder<CreatePlanNode> {
        @Override
        CreatePlanNodeBuilder destination(Resource theResource);

        @Override
        CreatePlanNodeBuilder source(Resource theResource);

        @Override
        CreatePlanNodeBuilder silent(boolean theIsSilent);
    }
    @Override
    CreatePlanNodeBuilder toBuilder();
}
