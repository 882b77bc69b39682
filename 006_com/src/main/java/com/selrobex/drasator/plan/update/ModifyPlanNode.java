package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;

/**
 * A node for DELETE/INSERT operations.
 *
 * @see UpdatePlanNodes#modify()
 */
public interface ModifyPlanNode extends UpdatePlanNode {

    /**
     * Either projection may be null, but validate requires at least one of them and a where
     * clause.
     */
    public ProjectionPlanNode getInsert();
    public ProjectionPlanNode getDelete();
    public PlanNode getWhere();

    public ModifyPlanNodeBuilder toBuilder();

    /**
     * A type-safe builder for {@link ModifyPlanNode insert delete graph where plan nodes}
     */
    public static interface ModifyPlanNodeBuilder extends UpdatePlanNodeBuilder<ModifyPlanNode> {
        /**
         * Setters may be called in any order. Missing parts are only reported when validate runs.
         */
        public ModifyPlanNodeBuilder insert(ProjectionPlanNode theInsertProjection);

        public ModifyPlanNodeBuilder delete(ProjectionPlanNode theDeleteProjection);

        public ModifyPlanNodeBuilder where(PlanNode theWhereClause);
    }
}
