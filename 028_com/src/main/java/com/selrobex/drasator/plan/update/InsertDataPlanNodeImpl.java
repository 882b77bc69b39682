/*
 * Implements the insert-data node on the shared data-update base, which holds the statement set
 * and the active-graph dataset. toBuilder seeds a nested builder with both values, and the
 * builder's createNode makes a new node from them, so a node and its builder round-trip. copy
 * takes a different path, through the copy constructor.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.Statement;

import java.util.Set;

final class InsertDataPlanNodeImpl extends AbstractDataUpdatePlanNode implements InsertDataPlanNode {

	InsertDataPlanNodeImpl(final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
		super(theGraph, theDataset);
	}

	InsertDataPlanNodeImpl(final InsertDataPlanNodeImpl theNode) {
		super(theNode);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		// Accepts only other insert-data nodes as equality partners, so a data-update node of
		// another kind with the same graph and dataset does not match.
		return theObj instanceof InsertDataPlanNodeImpl;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.InsertData;
	}


	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public InsertDataPlanNodeBuilder toBuilder() {
		return new InsertDataPlanNodeBuilderImpl(this);
	}

	@Override
	public PlanNode copy() {
		return new InsertDataPlanNodeImpl(this);
	}

	static final class InsertDataPlanNodeBuilderImpl extends AbstractDataUpdatePlanNodeBuilder<InsertDataPlanNode> implements InsertDataPlanNodeBuilder {

		/**
		 * Copies both the graph and the active graph from the node, so building without further
		 * changes yields an equivalent node.
		 */
		InsertDataPlanNodeBuilderImpl(final InsertDataPlanNodeImpl theNode) {
			graph(theNode.getGraph());
			activeGraph(theNode.getActiveGraph());
		}

		@Override
		public InsertDataPlanNodeBuilder graph(final Set<Statement> theGraph) {
			// Narrows the base setter's return value to the insert-specific builder type, so
			// chained calls can keep using this builder's methods.
			return (InsertDataPlanNodeBuilder) super.graph(theGraph);
		}

		@Override
		public DataUpdatePlanNodeBuilder<InsertDataPlanNode> activeGraph(final UpdateQueryDataset theDataset) {
			// The cast holds because this builder implements InsertDataPlanNodeBuilder, even
			// though the declared return type is the wider base builder.
			return (InsertDataPlanNodeBuilder) super.activeGraph(theDataset);
		}

		@Override
		protected InsertDataPlanNode createNode() {
			// Uses whatever graph and active graph the setters or the seeding constructor last
			// stored.
			return new InsertDataPlanNodeImpl(mGraph, mActiveGraph);
		}
	}
}
