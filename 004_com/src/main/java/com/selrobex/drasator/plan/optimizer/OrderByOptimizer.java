/*
 * The "orderby.limit" optimizer, which is not essential, folds a slice's offset and limit into the
 * order node below it, so the sort knows how many rows are needed. It matches a slice that has a
 * limit, over a projection, optionally over a distinct or reduced node, over an order. Without
 * distinct or reduced, the order is replaced in place under the projection and the slice stays on
 * top. With one, the order is lifted above it, but only when every order expression uses projected
 * variables. Any other shape falls back to the default recursive transform. The replacement node
 * reports itself as an Order, also carries Slice data, and is rebuilt by its own Builder.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractUnaryPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

final class OrderByOptimizer extends VisitingPlanNodeOptimizer {

	@Override
	public String name() {
		return "orderby.limit";
	}

	@Override
	public boolean essential() {
		return false;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new OptimizingVisitor() {
			/**
			 * Pushes the limit and offset of a slice over a projection (and optional distinct/reduced)
			 * into the order node below it.
			 */
			@Override
			protected PlanNode transform(SlicePlanNode theSlice) {
				PlanNode aArg = theSlice.getArg();
				UnaryPlanNode aDistinct = null;
				// A slice with no limit is left to the default transform, even if it has an
				// offset.
				if (!theSlice.hasLimit()) {
					return super.transform(theSlice);
				}
				else if (aArg instanceof DistinctPlanNode || aArg instanceof ReducedPlanNode) {
					// The distinct or reduced node is remembered and peeled off so that the
					// projection beneath it can be matched.
					aDistinct = (UnaryPlanNode) aArg;
					aArg = aDistinct.getArg();
				}
				if (aArg instanceof ProjectionPlanNode) {
					ProjectionPlanNode aProjection = (ProjectionPlanNode)aArg;
					if (aProjection.getArg() instanceof OrderPlanNode) {
						OrderPlanNode aOrder = (OrderPlanNode) aProjection.getArg();
						if (aDistinct == null) {
							// The order's input is transformed by this same visitor first, so
							// deeper slices are rewritten too. The new node takes its cost from
							// the transformed input.
							aArg = TransformingPlanNodeVisitor.transform(aOrder.getArg(), this);
							aOrder = new OrderLimitOffsetPlanNode(aOrder.getOrder(), aArg, theSlice.getOffset(), theSlice.getLimit(), aArg.getCost());
							aProjection = aProjection.toBuilder().arg(aOrder).build();
							return theSlice.toBuilder().arg(aProjection).build();
						}
						else {
							// The order moves above the projection, so its expressions may only
							// use projected variables; if they do not, the tree falls through to
							// the default transform.
							if (allOrderVarsInProjection(aProjection, aOrder)) {
								aArg = TransformingPlanNodeVisitor.transform(aOrder.getArg(), this);
								aProjection = aProjection.toBuilder().arg(aArg).build();
								aDistinct = (UnaryPlanNode) aDistinct.toBuilder().arg(aProjection).build();
								// The resulting shape is
								// slice(OrderLimitOffset(distinct(projection(input)))), and the
								// old order node is dropped from the tree.
								aOrder = new OrderLimitOffsetPlanNode(aOrder.getOrder(), aDistinct, theSlice.getOffset(), theSlice.getLimit(), aArg.getCost());
								return theSlice.toBuilder().arg(aOrder).build();
							}
						}
					}
				}
				return super.transform(theSlice);
			}

			// Every order expression's variables must be a subset of the projected variables; a
			// single miss rejects the rewrite.
			private boolean allOrderVarsInProjection(ProjectionPlanNode theProjection, OrderPlanNode theOrder) {
				Set<Integer> aProjectedVars = theProjection.getProjection().getProjectedVariables();
				for (OrderBy aOrderBy : theOrder.getOrder()) {
					if (!aProjectedVars.containsAll(CollectVariables.vars(aOrderBy.getExpression()))) {
						return false;
					}
				}
				return true;
			}

		};
	}
	
	@Override
	public boolean needsUpToDateCosts() {
		return false;
	}
	
	/**
	 * Combines an order with an offset and limit. It copies the duplicates flag, cardinality and
	 * every variable set from its argument, while cost is passed in explicitly, so cardinality is
	 * the argument's and is not cut down by the limit.
	 */
	private static class OrderLimitOffsetPlanNode extends AbstractUnaryPlanNode implements OrderPlanNode, Slice {

		private final List<OrderBy> mOrderClauses;
		private final long mOffset;
		private final long mLimit;

		OrderLimitOffsetPlanNode(List<OrderBy> theOrderBy, PlanNode theArg, long theOffset, long theLimit, double theCost) {
			super(theArg,
					theArg.hasDuplicates(),
					theCost,
					theArg.getCardinality(),
					theArg.getSubjectVars(),
					theArg.getPredicateVars(),
					theArg.getObjectVars(),
					theArg.getContextVars(),
					theArg.getAssuredVars(),
					theArg.getAllVars());
			mOrderClauses = theOrderBy;
			mOffset = theOffset;
			mLimit = theLimit;
		}

		OrderLimitOffsetPlanNode(OrderLimitOffsetPlanNode theOrderLimitOffsetPlanNode) {
			super(theOrderLimitOffsetPlanNode);
			mOrderClauses = theOrderLimitOffsetPlanNode.mOrderClauses;
			mOffset = theOrderLimitOffsetPlanNode.mOffset;
			mLimit = theOrderLimitOffsetPlanNode.mLimit;
		}

		@Override
		public PlanNodeType getType() {
			// Reporting the Order type makes code that dispatches on node type treat this node as
			// an ordinary order.
			return PlanNodeType.Order;
		}

		@Override
		public String toString() {
			// The limit appears in the text only when one is set.
			return "OrderLimitOffset(orderBy=" + getOrder() + ", offset=" + mOffset + (hasLimit() ? ", limit=" + mLimit : "") + ")";
		}

		@Override
		public void accept(PlanNodeVisitor theVisitor) {
			theVisitor.visit(this);
		}

		@Override
		public List<OrderBy> getOrder() {
			return mOrderClauses;
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder toBuilder() {
			// The builder is seeded with this node's fields, so toBuilder().build() reproduces the
			// same order, offset, limit, cost and argument.
			return new Builder(mOrderClauses, getArg(), mOffset, mLimit, mCost);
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
			// -1 means no limit.
			return mLimit != -1;
		}

		@Override
		public OrderLimitOffsetPlanNode copy() {
			return new OrderLimitOffsetPlanNode(this);
		}

		@Override
		protected boolean canEquals(Object theObj) {
			return theObj instanceof OrderLimitOffsetPlanNode;
		}

		@Override
		public boolean equals(Object theObj) {
			if (theObj == null) {
				return false;
			}
			else if (theObj == this) {
				return true;
			}
			if (theObj instanceof OrderLimitOffsetPlanNode) {
				final OrderLimitOffsetPlanNode aNode = (OrderLimitOffsetPlanNode) theObj;
				// Limit, offset and order clauses are compared first, and the base class
				// comparison then covers the rest.
				return mLimit == aNode.mLimit
				 && mOffset == aNode.mOffset
				 && mOrderClauses.equals(aNode.mOrderClauses)
				 && super.equals(theObj);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Nodes that are equal share these three fields, so they hash alike.
			return Objects.hashCode(mOrderClauses, mOffset, mLimit);
		}
	}

	/**
	 * A mutable builder whose build creates a fresh node from the current fields, with variables
	 * and cardinality derived from whatever argument is set at that point.
	 */
	private static class Builder implements OrderPlanNode.OrderPlanNodeBuilder, Slice {
		private List<OrderBy> mOrderBy;
		private PlanNode mArg;
		private long mOffset;
		private long mLimit;
		private double mCost;
		private Cardinality mCardinality;

		private Builder(List<OrderBy> theOrderBy, PlanNode theArg, long theOffset, long theLimit, double theCost) {
			mArg = theArg;
			mOrderBy = theOrderBy;
			mOffset = theOffset;
			mLimit = theLimit;
			mCost = theCost;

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

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder orderBy(OrderBy... theOrder) {
			// The varargs form copies into a new list, while the list form stores the given list
			// as it is.
			mOrderBy = Lists.newArrayList(theOrder);
			return this;
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder orderBy(List<OrderBy> theOrder) {
			mOrderBy = theOrder;
			return this;
		}

		@Override
		public PlanNode getArg() {
			return mArg;
		}

		@Override
		public Cardinality getCardinality() {
			return mCardinality;
		}

		@Override
		public double getCost() {
			return mCost;
		}

		@Override
		public SortType getSortType() {
			// an order node is sorted by its expressions, as OrderPlanNodeImpl reports
			return SortType.EXPRESSION;
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder cost(double theCost) {
			mCost = theCost;
			return this;
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder cardinality(Cardinality theCardinality) {
			mCardinality = theCardinality;
			return this;
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder arg(PlanNode theNode) {
			mArg = theNode;
			return this;
		}

		@Override
		public OrderLimitOffsetPlanNode build() {
			return new OrderLimitOffsetPlanNode(mOrderBy, mArg, mOffset, mLimit, mCost);
		}
	}
}
