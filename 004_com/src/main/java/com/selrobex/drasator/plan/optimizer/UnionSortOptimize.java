/*
 * Removes a sort above a union or a property path when that input can deliver the order itself.
 * For an unsorted union whose two inputs are already sorted and each contains the sort's single
 * key, the sort node is replaced by the union rebuilt with the sort type. For an unsorted property
 * path that reports itself sortable, the sort is moved into the path node. In every other case the
 * node is passed to the default transform.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;

/**
 * Optimizes union plan nodes to be sorted
 * 
 */
final class UnionSortOptimize extends AbstractPlanNodeOptimizer {

	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
		return new Visitor();
	}

	private final class Visitor extends TransformingPlanNodeVisitor {

		@Override
		protected PlanNode transform(final SortPlanNode theNode) {
			// Applies only when the union is not already sorted; a sorted union falls to the
			// default transform.
			if ((theNode.getArg() instanceof UnionPlanNode) && (!theNode.getArg().getSortType().isSorted())) {
				final UnionPlanNode aUnionPlanNode = (UnionPlanNode) theNode.getArg();

				// Both inputs must be sorted and each must contain the sort's single key; the
				// returned union carries that sort type in place of the sort node.
				if (aUnionPlanNode.getLeft().getSortType().isSorted() && aUnionPlanNode.getRight().getSortType().isSorted()
						&& aUnionPlanNode.getLeft().getSortType().getSortKeys().contains(theNode.getSortType().getSingleSortKey())
						&& aUnionPlanNode.getRight().getSortType().getSortKeys().contains(theNode.getSortType().getSingleSortKey())) {
					final UnionPlanNode.UnionPlanNodeBuilder aBuilder = aUnionPlanNode.toBuilder();
					// Children are visited into the builder before the sort type is set on it.
					binaryVisit(aUnionPlanNode, aBuilder);
					aBuilder.sort(theNode.getSortType());
					return aBuilder.build();
				}
				else {
					return super.transform(theNode);
				}
			}
			else if ((theNode.getArg() instanceof PropertyPathPlanNode) && (!theNode.getArg().getSortType().isSorted())) {
				final PropertyPathPlanNode aNode = (PropertyPathPlanNode) theNode.getArg();
				// The path node decides through isSortable whether it can produce the order
				// itself.
				if (aNode.isSortable()) {
					final PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = aNode.toBuilder();
					pathVisit(aNode, aBuilder);
					aBuilder.sort(theNode.getSortType());
					return aBuilder.build();
				}
				else {
					return super.transform(theNode);
				}
			}
			else {
				return super.transform(theNode);
			}
		}
	}
}
