/*
 * Registers two post-optimization passes that rewrite sort nodes in a query plan. MoveOrderBy
 * lifts a sort above a projection whose projected variables include every variable the sort keys
 * read. OrderLimitOffsetOptimize finds a sort under a slice that has a limit, either directly or
 * under a Distinct or Reduced node. It replaces that sort with an OrderLimitOffsetPlanNode that
 * also carries the slice's offset and limit, and the slice itself stays on top. The private
 * Builder wraps the wrapped sort's own builder, so toBuilder and build on the new node produce
 * another OrderLimitOffsetPlanNode with the same offset and limit.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.AbstractUnaryPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.expr.VarBindingCollectorVisitor;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;

/**
 * Various optimization passes for optimizing nodes involved in sorting.
 */
final class OrderByOptimizers {

	/**
	 * Add optimization passes for optimizing {@link OrderPlanNode}s
	 *
	 * @param theBuilder the optimization pipeline builder
	 * @return the modified pipeline builder
	 */
	public static OptimizationPipeline.OptimizationPipelineBuilder insertInPipeline(final OptimizationPipeline.OptimizationPipelineBuilder theBuilder) {
		// Both passes go into the same stage with addLast, so MoveOrderBy sits before
		// OrderLimitOffsetOptimize in that stage.
		theBuilder.builderForStage(OptimizationPipeline.Stage.PostOptimization)
		          .addLast("MoveOrderBy", new PlanNodeOptimizer() {
			          @Override
			          public boolean updatesVariableUsage() {
				          // Reports false because the rewrite only reorders existing nodes and
				          // adds or drops no variable uses.
				          return false;
			          }
			          @Override
			          public PlanNode optimize(final PlanNode theNode, final PlanVarInfo theInfo, final IndexReader theReader) throws DrasatorException {
				          return TransformingPlanNodeVisitor.transform(theNode, new MoveOrderBy());
			          }
		          });
		
		theBuilder.builderForStage(OptimizationPipeline.Stage.PostOptimization)
		          .addLast("OrderLimitOffsetOptimize", new PlanNodeOptimizer() {
			          @Override
			          public boolean updatesVariableUsage() {
				          return false;
			          }
			          @Override
			          public PlanNode optimize(final PlanNode theNode, final PlanVarInfo theInfo, final IndexReader theReader) throws DrasatorException {
				          return TransformingPlanNodeVisitor.transform(theNode, new OrderLimitOffsetOptimize());
			          }
		          });

		return theBuilder;
	}

	/**
	 * Move an {@link OrderPlanNode} above a projection when the projection keeps all the variables used for sorting.
	 *
	 */
	static class MoveOrderBy extends TransformingPlanNodeVisitor {

		@Override
		protected PlanNode transform(final ProjectionPlanNode theNode) {
			// Only a sort that is the projection's direct child is considered; any other shape
			// falls through to the default transform.
			if (theNode.getArg().getType() == PlanNodeType.Order) {
				final OrderPlanNode aOrderPlanNode = (OrderPlanNode) theNode.getArg();
				// Gathers the variables read by every sort key's expression. For ORDER BY ?a + ?b
				// under a projection of ?a, ?b and ?c, the set is {?a, ?b} and the sort is moved;
				// with a projection of only ?a it stays.
				final Collection<Integer> aOrderVars = Sets.newHashSetWithExpectedSize(aOrderPlanNode.getOrder().size());
				for (final OrderBy aOrderBy : aOrderPlanNode.getOrder()) {
					aOrderVars.addAll(VarBindingCollectorVisitor.vars(aOrderBy.getProvider()));
				}
				if (theNode.getProjection().getProjectedVariables().containsAll(aOrderVars)) {
					// The subtree below the sort is transformed here because this branch returns
					// without calling super.transform, which would otherwise reach it.
					final PlanNode aArg = TransformingPlanNodeVisitor.transform(aOrderPlanNode.getArg(), this);
					// Turns Projection(Order(x)) into Order(Projection(x')), keeping both nodes'
					// other settings through their builders.
					return aOrderPlanNode.toBuilder()
					                     .arg(theNode.toBuilder()
					                                 .arg(aArg)
					                                 .build())
					                     .build();
				}
			}

			return super.transform(theNode);
		}
	}

	/**
	 * Replace the OrderBy under a limited Slice, directly or below a DISTINCT or REDUCED, with a node that carries
	 * the slice's offset and limit.
	 */
	public static class OrderLimitOffsetOptimize extends TransformingPlanNodeVisitor {
		@Override
		protected PlanNode transform(final SlicePlanNode theNode) {
			// A slice with only an offset is left as it is, since the rewrite needs a limit to
			// bound the sort.
			if (!theNode.hasLimit()) {
				return super.transform(theNode);
			}

			if (theNode.getArg().getType() == PlanNodeType.Order) {
				final OrderPlanNode aOrderPlanNode = (OrderPlanNode) theNode.getArg();
				final PlanNode aArg = TransformingPlanNodeVisitor.transform(aOrderPlanNode.getArg(), this);
				// Slice(Order(x)) becomes Slice(OrderLimitOffset(x')), where x' is the transformed
				// child of the sort.
				return theNode.toBuilder()
				              .arg(new OrderLimitOffsetPlanNode(aOrderPlanNode, aArg, theNode.getOffset(), theNode.getLimit()))
				              .build();
			} else if (isDistinctOrReduced(theNode.getArg()) && ((UnaryPlanNode) theNode.getArg()).getArg().getType() == PlanNodeType.Order) {
				final OrderPlanNode aOrderPlanNode = (OrderPlanNode) ((UnaryPlanNode) theNode.getArg()).getArg();
				final PlanNode aArg = TransformingPlanNodeVisitor.transform(aOrderPlanNode.getArg(), this);
				final UnaryPlanNode aDistinctOrReduced = (UnaryPlanNode) theNode.getArg();

				// The Distinct or Reduced node is rebuilt over x' and moved below the new node,
				// giving Slice(OrderLimitOffset(Distinct(x'))).
				return theNode.toBuilder()
				              .arg(new OrderLimitOffsetPlanNode(aOrderPlanNode, aDistinctOrReduced.toBuilder().arg(aArg).build(), theNode.getOffset(), theNode.getLimit()))
				              .build();
			} else {
				return super.transform(theNode);
			}
		}

		private boolean isDistinctOrReduced(final PlanNode theNode) {
			return theNode.getType() == PlanNodeType.Distinct || theNode.getType() == PlanNodeType.Reduced;
		}
	}

	/**
	 * A sort node that also exposes an offset and limit through Slice, and delegates its sort keys
	 * to the sort node it wraps.
	 */
	static class OrderLimitOffsetPlanNode extends AbstractUnaryPlanNode implements OrderPlanNode, Slice {
		private final OrderPlanNode mOrderPlanNode;

		private final long mOffset;
		private final long mLimit;

		OrderLimitOffsetPlanNode(final OrderPlanNode theOrderPlanNode, final PlanNode theArg, final long theOffset, final long theLimit) {
			// The duplicates flag comes from the new argument, such as a Distinct node, while
			// cost, cardinality and the variable sets are copied from the wrapped sort.
			super(theArg, theArg.hasDuplicates(), theOrderPlanNode.getCost(), theOrderPlanNode.getCardinality(),
			      theOrderPlanNode.getSubjectVars(), theOrderPlanNode.getPredicateVars(), theOrderPlanNode.getObjectVars(), theOrderPlanNode.getContextVars(),
			      theOrderPlanNode.getAssuredVars(), theOrderPlanNode.getAllVars());
			mOrderPlanNode = theOrderPlanNode;
			mOffset = theOffset;
			mLimit = theLimit;
		}

		protected OrderLimitOffsetPlanNode(final OrderLimitOffsetPlanNode theOrderLimitOffsetPlanNode) {
			super(theOrderLimitOffsetPlanNode);
			mOrderPlanNode = theOrderLimitOffsetPlanNode.mOrderPlanNode;
			mOffset = theOrderLimitOffsetPlanNode.mOffset;
			mLimit = theOrderLimitOffsetPlanNode.mLimit;
		}

		@Override
		public PlanNodeType getType() {
			// Reports the Order type, so code that tests for Order, such as MoveOrderBy, treats
			// this node as an ordinary sort.
			return PlanNodeType.Order;
		}

		@Override
		public String toString() {
			// With offset 10 and limit -1 this prints OrderLimitOffset(orderBy=..., offset=10) and
			// leaves out the limit part.
			return "OrderLimitOffset(orderBy=" + getOrder() + ", offset=" + mOffset + (hasLimit() ? ", limit=" + mLimit : "") + ")";
		}

		@Override
		public void accept(final PlanNodeVisitor theVisitor) {
			theVisitor.visit(this);
		}

		@Override
		public List<OrderBy> getOrder() {
			return mOrderPlanNode.getOrder();
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder toBuilder() {
			// Wraps the sort's builder together with this node's offset, limit and current
			// argument, so build() yields another OrderLimitOffsetPlanNode.
			return new Builder(mOrderPlanNode.toBuilder(), mOffset, mLimit).arg(getArg());
		}

		@Override
		public long getOffset() {
			return mOffset;
		}

		@Override
		public long getLimit() {
			return mLimit;
		}

		@Override
		public boolean hasLimit() {
			// A limit of -1 means no limit.
			return mLimit != -1;
		}

		@Override
		public OrderLimitOffsetPlanNode copy() {
			return new OrderLimitOffsetPlanNode(this);
		}

		@Override
		protected boolean canEquals(final Object theObj) {
			return theObj instanceof OrderLimitOffsetPlanNode;
		}

		@Override
		public boolean equals(final Object theObj) {
			if (theObj == null) {
				return false;
			}
			else if (theObj == this) {
				return true;
			}
			else if (theObj instanceof OrderLimitOffsetPlanNode) {
				final OrderLimitOffsetPlanNode aNode = (OrderLimitOffsetPlanNode) theObj;

				// Along with its own fields, the wrapped sort and the state held by the superclass
				// must also match.
				return mLimit == aNode.mLimit
						&& mOffset == aNode.mOffset
						&& mOrderPlanNode.equals(aNode.mOrderPlanNode)
	                    && super.equals(theObj);
			}
			else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Hashes only the wrapped sort, offset and limit. Equal nodes share all three, so this
			// agrees with equals.
			return Objects.hashCode(mOrderPlanNode, mOffset, mLimit);
		}
	}

	/**
	 * Adapts the wrapped sort's builder so that build() adds back the offset and limit. Sort keys,
	 * cost and cardinality are held by the inner builder.
	 */
	private static class Builder implements OrderPlanNode.OrderPlanNodeBuilder, Slice {

		private final OrderPlanNode.OrderPlanNodeBuilder mBuilder;

		private long mOffset;
		private long mLimit;

		private Builder(final OrderPlanNode.OrderPlanNodeBuilder theBuilder, final long theOffset, final long theLimit) {
			mBuilder = theBuilder;
			mOffset = theOffset;
			mLimit = theLimit;
		}
		@Override
		public long getLimit() {
			return mLimit;
		}

		@Override
		public boolean hasLimit() {
			return mLimit != -1;
		}

		@Override
		public long getOffset() {
			return mOffset;
		}

		public OrderPlanNode.OrderPlanNodeBuilder limit(final long theLimit) {
			mLimit = theLimit;
			return this;
		}

		public OrderPlanNode.OrderPlanNodeBuilder offset(final long theOffset) {
			mOffset = theOffset;
			return this;
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder cost(final double theCost) {
			return mBuilder.cost(theCost);
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder cardinality(final double theCardinality) {
			return mBuilder.cardinality(theCardinality);
		}

		@Override
		public double getCardinality() {
			return mBuilder.getCardinality();
		}

		@Override
		public double getCost() {
			return mBuilder.getCost();
		}

		@Override
		public SortType getSortType() {
			return mBuilder.getSortType();
		}

		@Override
		public OrderPlanNode build() {
			// The inner builder supplies the sort keys, cost and variables, and its argument
			// becomes the argument of the new node.
			return new OrderLimitOffsetPlanNode(mBuilder.build(), mBuilder.getArg(), mOffset, mLimit);
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder orderBy(final OrderBy... theOrder) {
			return mBuilder.orderBy(theOrder);
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder orderBy(final List<OrderBy> theOrder) {
			return mBuilder.orderBy(theOrder);
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder arg(final PlanNode theNode) {
			// Returns the wrapper rather than the inner builder, so a chained arg(...).build()
			// still produces an OrderLimitOffsetPlanNode.
			mBuilder.arg(theNode);
			return this;
		}

		@Override
		public PlanNode getArg() {
			return mBuilder.getArg();
		}
	}
}
