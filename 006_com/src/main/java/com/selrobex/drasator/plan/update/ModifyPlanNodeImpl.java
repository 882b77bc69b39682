/*
 * Models a DELETE/INSERT ... WHERE update as a delete projection, an insert projection and a where
 * plan, reporting PlanNodeType.Modify and passing itself to the visitor. A node never changes once
 * made: toBuilder copies its three parts into a builder whose setters replace them, and createNode
 * builds a new node from what the builder holds. The builder's validate requires a where plan and
 * at least one projection, and copy shares the same three references rather than rebuilding them.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.google.common.base.Preconditions;

final class ModifyPlanNodeImpl extends AbstractUpdatePlanNode implements ModifyPlanNode {

    /**
     * Either projection may be null here; the builder's validate only insists that at least one of
     * them is set.
     */
    private final ProjectionPlanNode mInsertProj, mDeleteProj;
    private final PlanNode mWhereClause;

    /**
     * Parameter order is delete, insert, where, unlike the insert-first field and builder layout,
     * and createNode passes its values in this order.
     */
    ModifyPlanNodeImpl(ProjectionPlanNode theDeleteProj,
                       ProjectionPlanNode theInsertProj,
                       PlanNode theWhereClause) {
        mDeleteProj = theDeleteProj;
        mInsertProj = theInsertProj;
        mWhereClause = theWhereClause;
    }

    ModifyPlanNodeImpl(ModifyPlanNodeImpl theNode) {
        super(theNode);

        mDeleteProj = theNode.getDelete();
        mInsertProj = theNode.getInsert();
        mWhereClause = theNode.getWhere();
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ModifyPlanNodeImpl;
    }

    @Override
    public ProjectionPlanNode getInsert() {
        return mInsertProj;
    }

    @Override
    public ProjectionPlanNode getDelete() {
        return mDeleteProj;
    }

    @Override
    public PlanNode getWhere() {
        return mWhereClause;
    }

    @Override
    public ModifyPlanNodeBuilder toBuilder() {
        return new ModifyPlanNodeBuilderImpl(this);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Modify;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public PlanNode copy() {
        return new ModifyPlanNodeImpl(this);
    }

    static final class ModifyPlanNodeBuilderImpl
            extends AbstractUpdatePlanNodeBuilder<ModifyPlanNode>
            implements ModifyPlanNodeBuilder {

        private ProjectionPlanNode mInsertProj, mDeleteProj;
        private PlanNode mWhereClause;

        /**
         * Starts with all three parts null, so validate fails until a where plan and at least one
         * projection are supplied.
         */
        ModifyPlanNodeBuilderImpl() {

        }

        /**
         * Accepts any ModifyPlanNode, not only this class, and reads its parts through the
         * interface getters.
         */
        ModifyPlanNodeBuilderImpl(ModifyPlanNode theNode) {
            mInsertProj = theNode.getInsert();
            mDeleteProj = theNode.getDelete();
            mWhereClause = theNode.getWhere();
        }

        @Override
        protected void validate() {
            super.validate();
            // For example, delete(p) plus where(w) passes, while a builder with neither projection
            // fails here with IllegalStateException even when a where plan is set.
            Preconditions.checkState(mInsertProj != null || mDeleteProj != null, "Either a delete or an insert expression must be provided.");
            Preconditions.checkState(mWhereClause != null, "A where clause must be specified");
        }

        @Override
        protected ModifyPlanNode createNode() {
            return new ModifyPlanNodeImpl(mDeleteProj, mInsertProj, mWhereClause);
        }

        @Override
        public ModifyPlanNodeBuilder insert(ProjectionPlanNode theInsertProjection) {
            mInsertProj = theInsertProjection;
            return this;
        }

        @Override
        public ModifyPlanNodeBuilder delete(ProjectionPlanNode theDeleteProjection) {
            mDeleteProj = theDeleteProjection;
            return this;
        }

        @Override
        public ModifyPlanNodeBuilder where(PlanNode theWhereClause) {
            mWhereClause = theWhereClause;
            return this;
        }
    }

}
