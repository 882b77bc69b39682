/*
 * Replaces subtrees that can produce no rows with the empty plan node and carries that result
 * upward. Unary nodes over an empty argument become empty, and an inner join with either side
 * empty becomes empty. An outer join whose optional side is empty is replaced by its left input. A
 * union drops an empty branch. The first projection transformed is kept even over an empty
 * argument; mProjectionFound records this, and later projections are treated like other unary
 * nodes. Each transform visits its children through the base visitor before testing them, so
 * emptiness found deep in the tree is seen at every level above.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;

/**
 * Propagate the presence of empty nodes up towards the root.
 */
public final class EmptyNodeOptimize extends VisitingPlanNodeOptimizer {

	@Override
	public String name() {
		return "empty.propagate";
	}

	@Override
	public boolean essential() {
		return false;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor();
	}

	public static final class Visitor extends OptimizingVisitor {

		/**
		 * Set by the first projection transformed and never cleared, so it holds for the rest of
		 * this visitor's run.
		 */
		private boolean mProjectionFound = false;

		@Override
		public PlanNode transform(final JoinPlanNode theNode) {
			final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

			super.binaryVisit(theNode, aBuilder);

			// An empty left side empties any join, outer or not, because the required side yields
			// nothing.
			if (aBuilder.getLeft().getType() == PlanNodeType.Empty) {
				return PlanNodes.empty();
			}

			if (aBuilder.getRight().getType() == PlanNodeType.Empty) {
				// For example, an outer join with an empty right side returns just its left input.
				return aBuilder.isOuter() ? aBuilder.getLeft() : PlanNodes.empty();
			}

			return aBuilder.build();
		}

		@Override
		public PlanNode transform(final UnionPlanNode theNode) {
			final UnionPlanNode.UnionPlanNodeBuilder aBuilder = theNode.toBuilder();
			super.binaryVisit(theNode, aBuilder);

			if (aBuilder.getLeft().getType() == PlanNodeType.Empty) {
				// If both branches are empty, the empty right branch is returned, so the union
				// still becomes empty.
				return aBuilder.getRight();
			}
			if (aBuilder.getRight().getType() == PlanNodeType.Empty) {
				return aBuilder.getLeft();
			}

			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(final ReasoningPlanNode theNode) {
			return unary(theNode, theNode.toBuilder());
		}

		@Override
		protected PlanNode transform(final OrderPlanNode theNode) {
			return unary(theNode, theNode.toBuilder());
		}

		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {
			return unary(theNode, theNode.toBuilder());
		}

		@Override
		protected PlanNode transform(final SortPlanNode theNode) {
			return unary(theNode, theNode.toBuilder());
		}

		@Override
		protected PlanNode transform(final ProjectionPlanNode theNode) {
			final ProjectionPlanNode.ProjectionPlanNodeBuilder aBuilder = theNode.toBuilder();
			// the first/top-most projection is kept even if its argument is empty
			if (mProjectionFound) {
				return unary(theNode, aBuilder);
			}
			
			// The flag is set before the argument is visited, so projections nested below are
			// handled by unary.
			mProjectionFound = true;
			
			super.unaryVisit(theNode, aBuilder);

			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(final ScopeNode theNode) {
			// A scope that is left with no nodes after its children are transformed becomes the
			// empty node.
			PlanNode aResult = super.transform(theNode);

			if (aResult instanceof ScopeNode && ((ScopeNode) aResult).isEmpty()) {
				return PlanNodes.empty();
			}

			return aResult;
		}

		@Override
		protected PlanNode transform(final SlicePlanNode theNode) {
			return unary(theNode, theNode.toBuilder());
		}

		@Override
		protected PlanNode transform(final PropertyPathPlanNode theNode) {
			PlanNode aPath = TransformingPlanNodeVisitor.transform(theNode.getPath(), this);
			// An empty path removes the node only when at least one step is required; with a
			// minimum length of 0 the node is kept.
			if (aPath.getType() == PlanNodeType.Empty && theNode.getMinLength() > 0) {
				return PlanNodes.empty();
			}
			else {
				// The original node is returned when the path is unchanged, so no copy is built.
				return aPath == theNode.getPath() ? theNode : theNode.toBuilder()
					                                              .path(aPath)
					                                              .build();
			}
		}

		/**
		 * Shared by every unary node type: the argument is transformed first, then tested for
		 * emptiness.
		 */
		private PlanNode unary(final UnaryPlanNode theNode, final UnaryPlanNodeBuilder<?> theNodeBuilder) {
			super.unaryVisit(theNode, theNodeBuilder);

			if (theNodeBuilder.getArg().getType() == PlanNodeType.Empty) {
				return PlanNodes.empty();
			}

			return theNodeBuilder.build();
		}
	}
}
