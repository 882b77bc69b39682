/*
 * Rebuilds a query plan through a TransformingPlanNodeVisitor, adding scope nodes around some
 * operators and rebuilding the rest with only their children transformed. Filters, unions, outer
 * joins, order nodes, property paths and the leaf nodes (scan, empty, singleton, property function
 * and values) are wrapped with PlanNodes.scopeOf. Filters, unions and outer joins also wrap each
 * child separately. Inner joins are passed to the two-argument scopeOf instead of being rebuilt,
 * existing scope nodes come back untouched, and materialisation nodes are rejected.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

/**
 * A scope collapser will visit all {@link PlanNodes} in a query and "collapse" any scopes that are no longer needed.
 */
public final class ScopeCollapse {

	/**
	 * Each override transforms the children first through the inherited transform(node, visitor),
	 * then decides whether to wrap the rebuilt node in a scope. The visitor holds no state.
	 */
	private static final class ScopeCollapseVisitor extends TransformingPlanNodeVisitor {

		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {
			// This produces two scope layers: scopeOf(filter(scopeOf(arg))).
			return PlanNodes.scopeOf(theNode.toBuilder()
			                                .arg(PlanNodes.scopeOf(transform(theNode.getArg(), this)))
			                                .build());
		}

		@Override
		protected PlanNode transform(final UnionPlanNode theNode) {
			return PlanNodes.scopeOf(theNode.toBuilder()
			                                .left(PlanNodes.scopeOf(transform(theNode.getLeft(), this)))
			                                .right(PlanNodes.scopeOf(transform(theNode.getRight(), this)))
			                                .build());
		}

		@Override
		protected PlanNode transform(final DescribePlanNode theNode) {
			return theNode.toBuilder()
			              .arg(transform(theNode.getArg(), this))
			              .build();
		}

		@Override
		protected PlanNode transform(final BindPlanNode theNode) {
			return theNode.toBuilder()
			              .arg(transform(theNode.getArg(), this))
			              .build();
		}

		@Override
		protected PlanNode transform(JoinPlanNode theNode) {

			// An outer join keeps its join node and has each side wrapped on its own. An inner
			// join's two transformed sides are handed to scopeOf, which builds the result from
			// them.
			if (theNode.isOuter()) {
				return PlanNodes.scopeOf(theNode.toBuilder()
				                         .left(PlanNodes.scopeOf(transform(theNode.getLeft(), this)))
				                         .right(PlanNodes.scopeOf(transform(theNode.getRight(), this)))
				                         .build());
			}
			else {
				return PlanNodes.scopeOf(transform(theNode.getLeft(), this), transform(theNode.getRight(), this));
			}
		}

		@Override
		protected PlanNode transform(MinusPlanNode theNode) {
			// Unlike union and outer join, minus leaves both sides unwrapped.
			return theNode.toBuilder()
			              .left(transform(theNode.getLeft(), this))
			              .right(transform(theNode.getRight(), this))
			              .build();
		}

		@Override
		protected PlanNode transform(OrderPlanNode theNode) {
			// The order node is scoped as a whole, but its argument is not wrapped separately.
			return PlanNodes.scopeOf(theNode.toBuilder()
			                                .arg(transform(theNode.getArg(), this))
			                                .build());
		}

		@Override
		protected PlanNode transform(ReasoningPlanNode theNode) {
			return theNode.toBuilder().arg(transform(theNode.getArg(), this)).build();
		}

		@Override
		protected PlanNode transform(SortPlanNode theNode) {
			return theNode.toBuilder().arg(transform(theNode.getArg(), this)).build();
		}

		/**
		 * Children of an existing scope are not visited, so whatever lies beneath it is returned
		 * as it was built.
		 */
		@Override
		protected PlanNode transform(ScopeNode theNode) {
			// always keep scope nodes
			return theNode;
		}

		@Override
		protected PlanNode transform(EmptyNode theNode) {
			return PlanNodes.scopeOf(theNode);
		}

		@Override
		protected PlanNode transform(SingletonNode theNode) {
			return PlanNodes.scopeOf(theNode);
		}

		@Override
		protected PlanNode transform(PropertyFunctionPlanNode theNode) {
			return PlanNodes.scopeOf(theNode);
		}

		@Override
		protected PlanNode transform(ScanNode theNode) {
			// An explicit empty array fills the varargs slot, so the scan is scoped on its own.
			return PlanNodes.scopeOf(theNode, new ScanNode[0]);
		}

		@Override
		protected PlanNode transform(DistinctPlanNode theNode) {
			return theNode.toBuilder().arg(transform(theNode.getArg(), this)).build();
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {
			// Only the property path node itself is scoped. Its path subtree is transformed but
			// not wrapped, though a scan inside it still gets its own scope from the scan
			// override.
			return PlanNodes.scopeOf(theNode.toBuilder()
			                      .path(transform(theNode.getPath(), this))
			                      .build());
		}

		@Override
		protected PlanNode transform(ReducedPlanNode theNode) {
			return theNode.toBuilder()
			              .arg(transform(theNode.getArg(), this))
			              .build();
		}

		@Override
		protected PlanNode transform(ProjectionPlanNode theNode) {
			return theNode.toBuilder()
			              .arg(transform(theNode.getArg(), this))
			              .build();
		}

		@Override
		protected PlanNode transform(SlicePlanNode theNode) {
			return theNode.toBuilder()
			              .arg(transform(theNode.getArg(), this))
			              .build();
		}

		@Override
		protected PlanNode transform(GroupPlanNode theNode) {
			return theNode.toBuilder()
			              .arg(transform(theNode.getArg(), this))
			              .build();
		}

		@Override
		protected PlanNode transform(ValuesPlanNode theNode) {
			return PlanNodes.scopeOf(theNode);
		}

		@Override
		protected PlanNode transform(final MaterialisationPlanNode theNode) {
			// Calling collapse on any plan that holds such a node fails, so this pass has to run
			// before those nodes exist.
			throw new IllegalArgumentException("All materialisation nodes should be introduced after the last scope expansion");
		}

		@Override
		protected PlanNode transform(final UpdateSequencePlanNode theNode) {
			// Guava's Iterables.transform returns a lazy view, so each update is transformed when
			// that view is iterated.
			return theNode.toBuilder()
			              .updates(Iterables.transform(theNode.getUpdates(), new Function<UpdatePlanNode, UpdatePlanNode>() {
			                  @Override
			                  public UpdatePlanNode apply(UpdatePlanNode theUpdatePlanNode) {
			                      // The cast needs each update's transform to return an update
			                      // node; a modify node is rebuilt by its own override below and
			                      // is not wrapped in a scope.
			                      return (UpdatePlanNode) TransformingPlanNodeVisitor.transform(theUpdatePlanNode, ScopeCollapseVisitor.this);
			                  }
			              }))
			              .build();
		}

		@Override
		protected PlanNode transform(final ModifyPlanNode theNode) {
			// Only the where subtree is transformed, and the modify node itself gets no scope.
			return theNode.toBuilder()
			              .where(transform(theNode.getWhere(), this))
			               .build();
		}
	}

	/**
	 * Returns the root produced by transforming the whole tree with a fresh visitor. For most root
	 * types, such as a filter or a scan, that root is a scope node.
	 */
	public static PlanNode collapse(PlanNode theNode) {
		return TransformingPlanNodeVisitor.transform(theNode, new ScopeCollapseVisitor());
	}

}
