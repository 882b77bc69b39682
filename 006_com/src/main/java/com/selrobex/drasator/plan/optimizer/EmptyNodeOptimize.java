/*
 * Simplifies a plan tree by pruning branches that have become the empty node. Each transform first
 * rebuilds the node's children through the base visitor's binary or unary visit into a builder,
 * and only then inspects them. A unary node over an empty argument becomes empty, a union keeps
 * its non-empty side, and a join picks a side according to its outer type. Because children are
 * rewritten before the check, emptiness found deep in the tree moves upward in a single pass.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;

/**
 * <p>Removes or collapses plan nodes whose arguments are empty.</p>
 */
final class EmptyNodeOptimize extends AbstractPlanNodeOptimizer {

	/**
	 * The visitor has no fields of its own, because the decision depends only on node types, so
	 * the reader and variable info are not passed on.
	 */
	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
		return new Visitor();
	}

	private final class Visitor extends TransformingPlanNodeVisitor {

		@Override
		public PlanNode transform(final JoinPlanNode theNode) {
			JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

			// Children must be transformed first so the checks below see subtrees that have
			// already collapsed; a filter over an empty node already arrives here as Empty.
			super.binaryVisit(theNode, aBuilder);

			// With an empty left child, only a LeftHashedOuter join returns its right child; every
			// other join returns the empty left child.
			if (aBuilder.getLeft().getType() == PlanNodeType.Empty) {
				return theNode.getOuterType() == OuterType.LeftHashedOuter
					   ? aBuilder.getRight()
						 : aBuilder.getLeft();
			}

			// With an empty right child, a LeftOuter join keeps its left rows and returns the left
			// child; other joins collapse to the empty right child.
			if (aBuilder.getRight().getType() == PlanNodeType.Empty) {
				return theNode.getOuterType() == OuterType.LeftOuter
					   ? aBuilder.getLeft()
						 : aBuilder.getRight();
			}

			return aBuilder.build();
		}

		@Override
		public PlanNode transform(final UnionPlanNode theNode) {
			UnionPlanNode.UnionPlanNodeBuilder aBuilder = theNode.toBuilder();

			super.binaryVisit(theNode, aBuilder);

			// If both sides are empty, this returns the right child, which is itself empty.
			if (aBuilder.getLeft().getType() == PlanNodeType.Empty) {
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
			return unary(theNode, theNode.toBuilder());
		}

		@Override
		protected PlanNode transform(final SlicePlanNode theNode) {
			return unary(theNode, theNode.toBuilder());
		}

		@Override
		protected PlanNode transform(final GroupPlanNode theNode) {
			return unary(theNode, theNode.toBuilder());
		}

		/**
		 * Shared by all seven unary node kinds above, so a slice, projection, group or any other
		 * of them over an empty argument becomes the empty node.
		 */
		private PlanNode unary(UnaryPlanNode theNode, UnaryPlanNodeBuilder theNodeBuilder) {
			super.unaryVisit(theNode, theNodeBuilder);

			if (theNodeBuilder.getArg().getType() == PlanNodeType.Empty) {
				return PlanNodes.empty();
			}
			else {
				return theNodeBuilder.build();
			}
		}
	}
}
