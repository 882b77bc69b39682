package com.selrobex.drasator.cache;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.update.ModifyPlanNode;

/**
 * Adds a no-cache hint to the argument of projections and to the where clause of updates,
 * so that cached datasets are not used for them.
 */
public class AddNoCacheHint extends TransformingPlanNodeVisitor {

    /**
     * Shared, mutable static instance, filled once by the static block below and passed to every
     * hint created here.
     */
    public static final EnhancedProperties NO_CACHE_HINT = new EnhancedProperties();

    /**
     * Special cache hint use to signal no-cache.
     */
    static {
        // The value "none" as the cached dataset name is what marks the no-cache request.
        NO_CACHE_HINT.setProperty("cached.dataset.name", "none");
    }

    @Override
    protected PlanNode transform(ProjectionPlanNode theNode) {
        // The hint goes on the projection's argument, not on the projection node, so it covers the
        // whole query body beneath it.
        return theNode.toBuilder()
                .arg(PlanNodes.hint(theNode.getArg(), NO_CACHE_HINT))
                .build();
    }

    @Override
    protected PlanNode transform(ModifyPlanNode theNode) {
        // Only the where clause is hinted; the rest of the update node is rebuilt unchanged.
        return theNode.toBuilder()
                .where(PlanNodes.hint(theNode.getWhere(), NO_CACHE_HINT))
                .build();
    }
}
