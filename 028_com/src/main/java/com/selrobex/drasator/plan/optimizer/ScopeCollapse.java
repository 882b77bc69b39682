/*
 * Rebuilds a whole plan tree bottom-up and routes many nodes through scopeOf. Inner binary joins
 * and n-ary joins are dissolved: their transformed children go straight into scopeOf and no join
 * node is rebuilt. Outer joins, filters, unions, property functions, property paths, scans,
 * values, empty and singleton nodes keep their node and are wrapped by scopeOf. Filters, unions
 * and outer joins also wrap each child. Most other nodes are rebuilt around their transformed
 * children and copy their cardinality and cost. The two entry points differ only in how sort nodes
 * are treated. Materialisation nodes abort the rewrite, and service nodes are returned untouched.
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
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.collect.Iterables;

import java.util.stream.Collectors;

import static com.selrobex.drasator.plan.PlanNodes.scopeOf;
import static com.selrobex.drasator.plan.TransformingPlanNodeVisitor.transform;

public final class ScopeCollapse {
	public static PlanNode collapse(PlanNode theNode) {
		// Keeps sort nodes in the result.
		return transform(theNode, new ScopeCollapseVisitor(true));
	}

	public static PlanNode collapseLogical(PlanNode theNode) {
		// Drops every sort node and splices in its transformed child.
		return transform(theNode, new ScopeCollapseVisitor(false));
	}

	private static final class ScopeCollapseVisitor extends TransformingPlanNodeVisitor {
		private final boolean mRespectOptimizerNodes;

		private ScopeCollapseVisitor(boolean theRespectOptimizerNodes) {
			mRespectOptimizerNodes = theRespectOptimizerNodes;
		}

		@Override
		protected PlanNode transform(FilterPlanNode theNode) {
			// The child passes through scopeOf before the filter is built, and the rebuilt filter
			// passes through scopeOf again.
			return scopeOf(theNode.toBuilder()
					.arg(scopeOf(transform(theNode.getArg(), this)))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build());
		}

		@Override
		protected PlanNode transform(UnionPlanNode theNode) {
			return scopeOf(theNode.toBuilder()
					.left(scopeOf(transform(theNode.getLeft(), this)))
					.right(scopeOf(transform(theNode.getRight(), this)))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build());
		}

		@Override
		protected PlanNode transform(DescribePlanNode theNode) {
			return theNode.toBuilder()
					.arg(transform(theNode.getArg(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(BindPlanNode theNode) {
			return theNode.toBuilder()
					.arg(transform(theNode.getArg(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(JoinPlanNode theNode) {
			// Only outer joins survive as join nodes. An inner join is replaced by scopeOf over
			// its two transformed sides, so its own cardinality and cost are not carried over.
			return theNode.isOuter()
					? scopeOf(theNode.toBuilder()
							.left(scopeOf(transform(theNode.getLeft(), this)))
							.right(scopeOf(transform(theNode.getRight(), this)))
							.cardinality(theNode.getCardinality())
							.cost(theNode.getCost())
							.build())

					: scopeOf(transform(theNode.getLeft(), this), transform(theNode.getRight(), this));
		}

		@Override
		protected PlanNode transform(NaryJoinPlanNode theNode) {
			// Dissolved the same way as an inner join: every transformed child, in order, goes
			// into a single scopeOf call.
			return scopeOf(theNode.getChildNodes().stream().map(n -> transform(n, this)).collect(Collectors.toList()));
		}

		@Override
		protected PlanNode transform(MinusPlanNode theNode) {
			// Unlike union and outer join, neither side of a minus nor the minus itself is passed
			// through scopeOf.
			return theNode.toBuilder()
					.left(transform(theNode.getLeft(), this))
					.right(transform(theNode.getRight(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(OrderPlanNode theNode) {
			return theNode.toBuilder()
					.arg(transform(theNode.getArg(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(ReasoningPlanNode theNode) {
			return theNode.toBuilder()
					.arg(transform(theNode.getArg(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(SortPlanNode theNode) {
			PlanNode aArg = transform(theNode.getArg(), this);

			if (mRespectOptimizerNodes) {
				return theNode.toBuilder()
						.arg(aArg)
						.cardinality(theNode.getCardinality())
						.cost(theNode.getCost())
						.build();
			}
			else {
				// With the flag false, the sort disappears and its transformed argument takes its
				// place.
				return aArg;
			}
		}

		@Override
		protected PlanNode transform(ScopeNode theNode) {
			// Children are cleared and each transformed child is joined back in, so nested scopes
			// are rebuilt by the same visitor. preserveContext is set to false on every scope node
			// this visitor rebuilds.
			ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder().clearNodes().preserveContext(false);
			theNode.getAllNodes().forEach(theChild -> aBuilder.join(transform(theChild, this)));
			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(EmptyNode theNode) {
			return scopeOf(theNode);
		}

		@Override
		protected PlanNode transform(SingletonNode theNode) {
			return scopeOf(theNode);
		}

		@Override
		protected PlanNode transform(PropertyFunctionPlanNode theNode) {
			return scopeOf(theNode.toBuilder()
					.arg(transform(theNode.getArg(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build());
		}

		@Override
		protected PlanNode transform(ScanNode theNode) {
			// The scan is passed together with an empty array of further scan nodes.
			return scopeOf(theNode, new ScanNode[0]);
		}

		@Override
		protected PlanNode transform(DistinctPlanNode theNode) {
			return theNode.toBuilder()
					.arg(transform(theNode.getArg(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {
			// Only the path subtree is transformed, and the rebuilt node is then wrapped by
			// scopeOf.
			return scopeOf(theNode.toBuilder()
					.path(transform(theNode.getPath(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build());
		}

		@Override
		protected PlanNode transform(ReducedPlanNode theNode) {
			return theNode.toBuilder()
					.arg(transform(theNode.getArg(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(ProjectionPlanNode theNode) {
			return theNode.toBuilder()
					.arg(transform(theNode.getArg(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(SlicePlanNode theNode) {
			return theNode.toBuilder()
					.arg(transform(theNode.getArg(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(GroupPlanNode theNode) {
			return theNode.toBuilder()
					.arg(transform(theNode.getArg(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(ValuesPlanNode theNode) {
			return scopeOf(theNode);
		}

        @Override
        protected PlanNode transform(MaterialisationPlanNode theNode) {
            // Any materialisation node in the input makes the whole collapse fail, so this must
            // run before such nodes are added.
            throw new IllegalArgumentException("All materialisation nodes should be introduced after the last scope expansion");
        }

		@Override
		protected PlanNode transform(UpdateSequencePlanNode theNode) {
			// Guava's Iterables.transform returns a lazy view, so each update is transformed when
			// the view is iterated. The cast fails with a ClassCastException if a transformed
			// update is not an UpdatePlanNode.
			return theNode.toBuilder()
					.updates(Iterables.transform(theNode.getUpdates(), theUpdate -> (UpdatePlanNode) transform(theUpdate, this)))
					.build();
		}

		@Override
		protected PlanNode transform(ModifyPlanNode theNode) {
			// Only the WHERE subtree is transformed. The rest of the modify node is kept by its
			// builder.
			return theNode.toBuilder()
					.where(transform(theNode.getWhere(), this))
					.cardinality(theNode.getCardinality())
					.cost(theNode.getCost())
					.build();
		}

		@Override
		protected PlanNode transform(ServicePlanNode theNode) {
			// The node is returned without visiting anything below it.
			return theNode;
		}

		@Override
		protected PlanNode transform(ServiceJoinPlanNode theNode) {
			// Delegates to the inherited unaryTransform instead of rebuilding the node explicitly
			// as the other cases do.
			return unaryTransform(theNode);
		}
	}
}
