/*
 * Declares the ADD node type and its builder. destination, source and silent are narrowed to
 * return AddPlanNodeBuilder so chained calls keep the specific type, while options still returns
 * the general builder type.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Resource;

/**
 * A node that represents a SPARQL <code>ADD</code> operation.
 *
 */
public interface AddPlanNode extends GraphUpdatePlanNode {

    public interface AddPlanNodeBuilder extends GraphUpdatePlanNodeBuilder<AddPlanNode> {
        @Override
        AddPlanNodeBuilder destination(Resource theResource);

        @Override
        AddPlanNodeBuilder source(Resource theResource);

        @Override
        AddPlanNodeBuilder silent(boolean theIsSilent);
    }

    @Override
    AddPlanNodeBuilder toBuilder();
}
