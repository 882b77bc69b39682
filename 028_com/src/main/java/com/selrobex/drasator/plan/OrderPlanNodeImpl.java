/*
 * Describes a unary plan node that orders its input's solutions by a list of OrderBy entries.
 * Variable sets, cost and cardinality pass straight through from the single argument, and the
 * order list is frozen into an ImmutableList whose hash, together with the node type, is cached at
 * construction. The nested builder starts with an empty order list and creates the node from the
 * argument, order, cost and cardinality it was given.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Default interface implementation of {@link OrderPlanNode}.
 */
final class OrderPlanNodeImpl extends AbstractUnaryPlanNode implements OrderPlanNode {

	private final ImmutableList<OrderBy> mOrder;
	private final int mHashCode;

	OrderPlanNodeImpl(final PlanNode theArg, final List<OrderBy> theOrder, double theCost, Cardinality theCardinality) {
		super(theArg,
			  theCost,
			  theCardinality,
				  theArg.getSubjectVars(),
				  theArg.getPredicateVars(),
				  theArg.getObjectVars(),
				  theArg.getContextVars(),
				  theArg.getAssuredVars(),
				  theArg.getAllVars());

		// Copying detaches the node from the builder's list, so later edits to that list don't
		// reach it; a null entry makes copyOf throw NullPointerException.
		mOrder = ImmutableList.copyOf(theOrder);
		// The hash depends only on the node type and the order list, not on the argument.
		mHashCode = Objects.hashCode(PlanNodeType.Order, mOrder);
	}


	protected OrderPlanNodeImpl(final OrderPlanNodeImpl theNode) {
		super(theNode);

		ImmutableList.Builder<OrderBy> aBuilder = ImmutableList.builder();

		// Each OrderBy is copied, which also copies its expression, so the copy shares no OrderBy
		// with the source node.
		for (OrderBy aOrderBy : theNode.mOrder) {
			aBuilder.add(aOrderBy.copy());
		}

		mOrder = aBuilder.build();
		mHashCode = Objects.hashCode(PlanNodeType.Order, mOrder);
	}


	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Order;
	}

	@Override
	public final OrderPlanNodeBuilder toBuilder() {
		return new OrderNodeBuilderImpl().orderBy(getOrder())
										  .arg(getArg())
										  .cost(getCost())
										  .cardinality(getCardinality());
	}

	@Override
	public final SortType getSortType() {
		// Output order is given by expressions rather than by a single variable.
		return SortType.EXPRESSION;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public OrderPlanNode copy() {
		return new OrderPlanNodeImpl(this);
	}

	@Override
	public String toString() {
		return "OrderBy(" + mOrder +
			   ", card=" + getCardinality() +
			   ", cost=" + getCost() +
			   ")";
	}

	@Override
	public List<OrderBy> getOrder() {
		return mOrder;
	}

	@Override
	public boolean equals(Object theObj) {
		// Cached hashes are compared first as a cheap reject before the fuller super and list
		// comparisons; two lists differing only in one direction usually already stop here.
		return theObj instanceof OrderPlanNodeImpl &&
			   ((OrderPlanNodeImpl)theObj).mHashCode == mHashCode &&
			   super.equals(theObj) &&
			   ((OrderPlanNodeImpl)theObj).mOrder.equals(mOrder);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof OrderPlanNodeImpl;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	/**
	 *  Builder that creates new {@link OrderPlanNode} instances.
	 */
	final static class OrderNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<OrderPlanNode> implements OrderPlanNodeBuilder {

		// by default assume no special order during the query
		private List<OrderBy> mOrder = Collections.emptyList();

		@Override
		public OrderPlanNodeBuilder cardinality(Cardinality theCardinality) {
			return (OrderPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public OrderPlanNodeBuilder cost(double theCost) {
			return (OrderPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		public OrderPlanNodeBuilder orderBy(final OrderBy... theOrder) {
			// Arrays.asList wraps the varargs array without copying it.
			return orderBy(Arrays.asList(theOrder));
		}

		@Override
		public OrderPlanNodeBuilder orderBy(final List<OrderBy> theOrder) {
			// Stores the caller's list as is; it is copied only when createNode builds the node.
			this.mOrder = theOrder;

			return this;
		}

		@Override
		public OrderPlanNodeBuilder arg(PlanNode theNode) {
			super.arg(theNode);

			return this;
		}

		@Override
		protected OrderPlanNode createNode() {
			// mArg must be set by now, because the constructor reads its variable sets.
			return new OrderPlanNodeImpl(mArg, mOrder, mCost, mCardinality);
		}
	}
}
