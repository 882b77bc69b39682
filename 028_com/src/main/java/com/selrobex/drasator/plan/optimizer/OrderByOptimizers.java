/*
 * Registers two post-optimization plan rewrites and defines the combined sort-and-slice node they
 * produce. MoveOrderBy turns Projection(Order(x)) into Order(Projection(x)) when the projection
 * keeps every variable the sort reads, so a slice above the projection can then sit directly on
 * the sort. OrderLimitOffsetOptimize folds a slice that has a limit into the order below it,
 * possibly past a distinct or reduced node, producing an OrderLimitOffsetPlanNode under the
 * original slice. That node takes its cost, cardinality and variable sets from the order node, and
 * its Builder wraps the order builder so rebuilding keeps offset and limit.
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
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;

/**
 * Sorting optimizers.
 */
final class OrderByOptimizers {

	/**
	 * Appends both rewrites to the PostOptimization stage, MoveOrderBy first, and returns the same
	 * builder for chaining; each rewrite declares that it needs current costs and leaves variable
	 * usage unchanged.
	 */
	public static OptimizationPipeline.OptimizationPipelineBuilder insertInPipeline(OptimizationPipeline.OptimizationPipelineBuilder thePipeline) {

		thePipeline.builderForStage(OptimizationPipeline.Stage.PostOptimization)
				   .addLast("MoveOrderBy", new PlanNodeOptimizer() {

						@Override
						public boolean updatesVariableUsage() {
							return false;
						}

						@Override
						public boolean needsUpToDateCosts() {
							return true;
						}

						@Override
						public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader theReader) throws DrasatorException {
							// A new visitor is created for every optimize call, so no state
							// carries over between plans.
							return TransformingPlanNodeVisitor.transform(theNode, new MoveOrderBy());
						}

						@Override
						public boolean madeConstantSpecificTransformation() {
							return false;
						}
					});

		thePipeline.builderForStage(OptimizationPipeline.Stage.PostOptimization)
				   .addLast("OrderLimitOffsetOptimize", new PlanNodeOptimizer() {

						@Override
						public boolean updatesVariableUsage() {
							return false;
						}

						@Override
						public boolean needsUpToDateCosts() {
							return true;
						}

						@Override
						public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader theReader) throws DrasatorException {
							return TransformingPlanNodeVisitor.transform(theNode, new OrderLimitOffsetOptimize());
						}

						@Override
						public boolean madeConstantSpecificTransformation() {
							return false;
						}
					});

		return thePipeline;
	}

	/**
	 * Rewrites a projection whose direct child is an order by swapping the two nodes; any other
	 * projection is handled by the default traversal.
	 */
	static class MoveOrderBy extends TransformingPlanNodeVisitor {

		@Override
		protected PlanNode transform(ProjectionPlanNode theNode) {
			if (theNode.getArg().getType() == PlanNodeType.Order) {

				OrderPlanNode aOrderPlanNode = (OrderPlanNode) theNode.getArg();

				// A set is used, so a variable read by several sort expressions is counted once.
				Collection<Integer> aOrderVars = Sets.newHashSetWithExpectedSize(aOrderPlanNode.getOrder().size());

				for (OrderBy aOrderBy : aOrderPlanNode.getOrder()) {
					aOrderVars.addAll(CollectVariables.vars(aOrderBy.getExpression()));
				}

				// After the swap the sort runs above the projection and can only see projected
				// variables; for example, ordering on ?x and ?y under a projection of ?x alone is
				// left unchanged.
				if (theNode.getProjection().getProjectedVariables().containsAll(aOrderVars)) {

					// Only the order's argument is recursed into, because the swapped pair is
					// built here and not visited again.
					PlanNode aArg = transform(aOrderPlanNode.getArg(), this);
	
					// Result is Order(Projection(arg)), keeping the original sort keys and
					// projection settings with the rewritten argument.
					return aOrderPlanNode.toBuilder()
										 .arg(theNode.toBuilder().arg(aArg).build())
										 .build();
				}
			}

			return super.transform(theNode);
		}
	}

	/**
	 * Merges a limited slice with the sort beneath it, so the node that sorts also knows the
	 * offset and limit.
	 */
	public static class OrderLimitOffsetOptimize extends TransformingPlanNodeVisitor {

		@Override
		protected PlanNode transform(SlicePlanNode theNode) {
			// it could be an offset w/o a limit
			if (!theNode.hasLimit()) {
				return super.transform(theNode);
			}

			// Slice(Order(x)) becomes Slice(OrderLimitOffset(x)); the outer slice is kept with the
			// same offset and limit.
			if (theNode.getArg().getType() == PlanNodeType.Order) {
				OrderPlanNode aOrderPlanNode = (OrderPlanNode) theNode.getArg();

				PlanNode aArg = transform(aOrderPlanNode.getArg(), this);

				return theNode.toBuilder()
							  .arg(new OrderLimitOffsetPlanNode(aOrderPlanNode, aArg, theNode.getOffset(), theNode.getLimit()))
							  .build();
			}
			else if(isDistinctOrReduced(theNode.getArg()) && ((UnaryPlanNode) theNode.getArg()).getArg().getType() == PlanNodeType.Order) {

				// Slice(Distinct(Order(x))) becomes Slice(OrderLimitOffset(Distinct(x))), moving
				// the distinct or reduced step beneath the sort.
				OrderPlanNode aOrderPlanNode = (OrderPlanNode) ((UnaryPlanNode) theNode.getArg()).getArg();

				PlanNode aArg = transform(aOrderPlanNode.getArg(), this);

				UnaryPlanNode aDistinctOrReduced = (UnaryPlanNode) theNode.getArg();

				return theNode.toBuilder()
							  .arg(new OrderLimitOffsetPlanNode(aOrderPlanNode, aDistinctOrReduced.toBuilder().arg(aArg).build(), theNode.getOffset(), theNode.getLimit()))
							  .build();
			}

			return super.transform(theNode);
		}

		/**
		 * Reduced is grouped with Distinct here, so both are moved below the sort in the same way.
		 */
		private boolean isDistinctOrReduced(PlanNode theNode) {
			return theNode.getType() == PlanNodeType.Distinct || theNode.getType() == PlanNodeType.Reduced;
		} 
	}

	/**
	 * Sort node that also carries a slice's offset and limit; the wrapped order node supplies the
	 * sort keys and the builder used for rebuilding.
	 */
	static class OrderLimitOffsetPlanNode extends AbstractUnaryPlanNode 
										  implements OrderPlanNode,Slice {

		private final OrderPlanNode mOrderPlanNode;
		private final long          mOffset,
									mLimit;

		OrderLimitOffsetPlanNode(OrderPlanNode theOrderPlanNode, PlanNode theArg, long theOffset, long theLimit) {
			// Duplicate status comes from the new argument, which may be a distinct node, while
			// cost and cardinality are copied unchanged from the order node.
			super(theArg,
				  theArg.hasDuplicates(),
				  theOrderPlanNode.getCost(),
				  theOrderPlanNode.getCardinality(),
				  theOrderPlanNode.getSubjectVars(),
				  theOrderPlanNode.getPredicateVars(),
				  theOrderPlanNode.getObjectVars(),
				  theOrderPlanNode.getContextVars(),
				  theOrderPlanNode.getAssuredVars(),
				  theOrderPlanNode.getAllVars());

			mOrderPlanNode = theOrderPlanNode;
			mOffset = theOffset;
			mLimit = theLimit;
		}

		protected OrderLimitOffsetPlanNode(OrderLimitOffsetPlanNode theOrderLimitOffsetPlanNode) {
			super(theOrderLimitOffsetPlanNode);
			mOrderPlanNode = theOrderLimitOffsetPlanNode.mOrderPlanNode;
			mOffset = theOrderLimitOffsetPlanNode.mOffset;
			mLimit = theOrderLimitOffsetPlanNode.mLimit;
		}

		@Override
		public PlanNodeType getType() {
			// Reporting Order means type checks that look for an order, such as those in
			// MoveOrderBy, match this node and cast it to OrderPlanNode.
			return PlanNodeType.Order;
		}

		@Override
		public String toString() {
			// For example, offset 5 with limit 10 renders as "OrderLimitOffset(orderBy=...,
			// offset=5, limit=10)", and with no limit the limit part is left out.
			return "OrderLimitOffset(orderBy=" + getOrder() + ", offset=" + mOffset + (hasLimit() ? ", limit=" + mLimit : "") + ")";
		}

		@Override
		public void accept(PlanNodeVisitor theVisitor) {
			theVisitor.visit(this);
		}

		@Override
		public List<OrderBy> getOrder() {
			return mOrderPlanNode.getOrder();
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder toBuilder() {
			// The wrapped order's builder is used so changes to sort keys or costs pass through
			// while offset and limit are preserved.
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
			// A limit of -1 marks an absent limit.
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
			if (theObj == this) {
				return true;
			}
			if (theObj instanceof OrderLimitOffsetPlanNode) {
				final OrderLimitOffsetPlanNode aNode = (OrderLimitOffsetPlanNode) theObj;
				// Offset, limit and the wrapped order node must all match, along with the state
				// compared by the superclass.
				return mLimit == aNode.mLimit && mOffset == aNode.mOffset && mOrderPlanNode.equals(aNode.mOrderPlanNode) && super.equals(theObj);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashes only fields that equals also compares, so equal nodes get equal hashes.
			return Objects.hashCode(mOrderPlanNode, mOffset, mLimit);
		}
	}

	/**
	 * Delegates every order-builder call to the wrapped builder and holds offset and limit itself,
	 * so build yields an OrderLimitOffsetPlanNode rather than a plain order.
	 */
	private static class  Builder implements OrderPlanNode.OrderPlanNodeBuilder, Slice {

		private final OrderPlanNode.OrderPlanNodeBuilder mBuilder;

		private long                       mOffset,
										   mLimit;

		private Builder(OrderPlanNode.OrderPlanNodeBuilder theBuilder, long theOffset, long theLimit) {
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

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder cost(double theCost) {
			mBuilder.cost(theCost);
			return this;
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder cardinality(double theCardinality) {
			mBuilder.cardinality(theCardinality);
			return this;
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
			// The wrapped builder's argument is used both inside the rebuilt order node and as
			// this node's own child.
			return new OrderLimitOffsetPlanNode(mBuilder.build(), mBuilder.getArg(), mOffset, mLimit);
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder orderBy(OrderBy... theOrder) {
			mBuilder.orderBy(theOrder);
			return this;
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder orderBy(List<OrderBy> theOrder) {
			mBuilder.orderBy(theOrder);
			return this;
		}

		@Override
		public OrderPlanNode.OrderPlanNodeBuilder arg(PlanNode theNode) {
			mBuilder.arg(theNode);
			return this;
		}

		@Override
		public PlanNode getArg() {
			return mBuilder.getArg();
		}
	}
}
