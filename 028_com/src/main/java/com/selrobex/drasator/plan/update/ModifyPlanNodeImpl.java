/*
 * Implements the modify node, which holds its delete and insert projections, its where clause and
 * its update dataset in final fields. New nodes are made through the nested builder, whose
 * validate step requires at least one template, a where clause and a dataset. toBuilder copies the
 * current parts into a builder for editing, and copy uses the copy constructor. The transform
 * helper in UpdatePlanNodes builds these nodes with only an insert template.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.google.common.base.Preconditions;

final class ModifyPlanNodeImpl extends AbstractUpdatePlanNode implements ModifyPlanNode {

	private final ProjectionPlanNode mInsertProj;

	private final ProjectionPlanNode mDeleteProj;

	private final PlanNode mWhereClause;

	/**
	 * Set through the builder's activeGraph method and read back through getDataset.
	 */
	private final UpdateQueryDataset mActiveGraph;

	/**
	 * The parameter order is delete first, then insert. createNode passes its arguments in this
	 * same order, so swapping them at either place would exchange the two templates.
	 */
	ModifyPlanNodeImpl(final ProjectionPlanNode theDeleteProj,
	                   final ProjectionPlanNode theInsertProj,
	                   final PlanNode theWhereClause,
	                   final UpdateQueryDataset theActiveGraph) {
		mDeleteProj = theDeleteProj;
		mInsertProj = theInsertProj;
		mWhereClause = theWhereClause;
		mActiveGraph = theActiveGraph;
	}

	/**
	 * Takes the parts by reference through the getters, so the copy and the original share the
	 * same projection, where-clause and dataset objects.
	 */
	ModifyPlanNodeImpl(final ModifyPlanNodeImpl theNode) {
		super(theNode);
		mDeleteProj = theNode.getDelete();
		mInsertProj = theNode.getInsert();
		mWhereClause = theNode.getWhere();
		mActiveGraph = theNode.getDataset();
	}

	@Override
	protected boolean canEquals(final Object theObj) {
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
	public UpdateQueryDataset getDataset() {
		return mActiveGraph;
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
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public PlanNode copy() {
		return new ModifyPlanNodeImpl(this);
	}

	static final class ModifyPlanNodeBuilderImpl extends AbstractUpdatePlanNodeBuilder<ModifyPlanNode> implements ModifyPlanNodeBuilder {

		private ProjectionPlanNode mInsertProj;

		private ProjectionPlanNode mDeleteProj;

		private PlanNode mWhereClause;

		private UpdateQueryDataset mDataset;

		ModifyPlanNodeBuilderImpl() {
		}

		/**
		 * Seeds every field from the node, so a caller can change one part, such as the where
		 * clause, and rebuild while the other parts stay the same.
		 */
		ModifyPlanNodeBuilderImpl(final ModifyPlanNode theNode) {
			mInsertProj = theNode.getInsert();
			mDeleteProj = theNode.getDelete();
			mWhereClause = theNode.getWhere();
			mDataset = theNode.getDataset();
		}

		@Override
		protected void validate() {
			super.validate();

			// A node may carry only an insert, only a delete, or both. If neither is set,
			// validation fails with IllegalStateException.
			Preconditions.checkState(mInsertProj != null || mDeleteProj != null, "Either a delete or an insert expression must be provided.");

			// The where clause has no default and must always be set, even when the node has only
			// a delete template.
			Preconditions.checkState(mWhereClause != null, "A where clause must be specified");

			// The dataset also has no default, which is why transform always supplies one through
			// activeGraph.
			Preconditions.checkState(mDataset != null, "A dataset must be specified");
		}

		@Override
		protected ModifyPlanNode createNode() {
			// Passes delete before insert to match the constructor's parameter order.
			return new ModifyPlanNodeImpl(mDeleteProj, mInsertProj, mWhereClause, mDataset);
		}

		@Override
		public ModifyPlanNodeBuilder insert(final ProjectionPlanNode theInsertProjection) {
			mInsertProj = theInsertProjection;
			return this;
		}

		@Override
		public ModifyPlanNodeBuilder delete(final ProjectionPlanNode theDeleteProjection) {
			mDeleteProj = theDeleteProjection;
			return this;
		}

		@Override
		public ModifyPlanNodeBuilder where(final PlanNode theNode) {
			mWhereClause = theNode;
			return this;
		}

		@Override
		public ModifyPlanNodeBuilder activeGraph(final UpdateQueryDataset theDataset) {
			mDataset = theDataset;
			return this;
		}

	}
}
