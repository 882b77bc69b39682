/*
 * Declares the COPY node type and its builder. toBuilder and the destination, source and silent
 * setters are narrowed to the COPY-specific builder so chained calls keep that type.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Resource;

/**
 * A node that represents a SPARQL <code>COPY</code> operation.
 *
 */
public interface CopyPlanNode extends GraphUpdatePlanNode {
    @Override
    CopyPlanNodeBuilder toBuilder();


    public interface CopyPlanNodeBuilder extends GraphUpdatePlanNodeBuilder<CopyPlanNode> {
        @Override
        CopyPlanNodeBuilder destination(Resource theResource);

        @Override
        CopyPlanNodeBuilder source(Resource theResource);

        @Override
        CopyPlanNodeBuilder silent(boolean theIsSilent);
    }
}
