/*
 * A plan node that applies a filter expression to one child. It keeps the child's duplicates flag,
 * variable sets and sort order, and adds the condition's variables to the all-variable set. Cost
 * and cardinality come from the builder, whose validate rejects a missing condition. copy and
 * toBuilder both copy the expression, so the new node does not share it with the original.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;

final class FilterPlanNodeImpl extends AbstractUnaryPlanNode implements FilterPlanNode {

	private final Expression mCondition;

	FilterPlanNodeImpl(final PlanNode theArg, final Expression theCondition, final double theCost,
	                   final Cardinality theCardinality) {
		// All variables are the child's variables merged with the condition's variables by
		// PlanUtil.getAllVariables.
		super(theArg, theArg.hasDuplicates(), theCost, theCardinality,
		      theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(),
		      theArg.getAssuredVars(), PlanUtil.getAllVariables(theArg.getAllVars(), theCondition));

		mCost = theCost;
		mCardinality = theCardinality;
		mCondition = theCondition;
	}

	FilterPlanNodeImpl(final FilterPlanNodeImpl theNode) {
		super(theNode);
		// The condition is copied, not shared, and a null condition stays null.
		mCondition = theNode.mCondition == null ? null : theNode.mCondition.copy();
	}

	public PlanNodeType getType() {
		return PlanNodeType.Filter;
	}

	@Override
	public FilterPlanNodeBuilder toBuilder() {
		return new FilterNodeBuilderImpl().arg(getArg())
		                                  .constraint(getConstraint().copy())
		                                  .cost(getCost())
		                                  .cardinality(getCardinality());
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public SortType getSortType() {
		// With no child, the node reports UNSORTED.
		return getArg() != null ? getArg().getSortType() : SortType.UNSORTED;
	}

	@Override
	public String toString() {
		// For example, this prints "Filter (<condition> card=<cardinality> cost=<cost>)", with the
		// condition part left empty when it is null.
		return "Filter (" + (mCondition != null ? mCondition : "") + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	@Override
	public FilterPlanNode copy() {
		return new FilterPlanNodeImpl(this);
	}

	@Override
	public Expression getConstraint() {
		return mCondition;
	}

	@Override
	public Set<Integer> vars() {
		final Expression aFilter = getConstraint();

		if (aFilter == null) {
			return Collections.emptySet();
		}

		return CollectVariables.vars(aFilter);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof FilterPlanNodeImpl;
	}

	@Override
	public int hashCode() {
		// A null condition adds 0 to the base hash.
		return super.hashCode() + (mCondition == null ? 0 : mCondition.hashCode());
	}

	@Override
	public boolean equals(final Object theObj) {
		// The cast runs only after super.equals succeeds, and Guava's Objects.equal treats two
		// null conditions as equal.
		return super.equals(theObj) && Objects.equal(mCondition, ((FilterPlanNodeImpl) theObj).mCondition);
	}

	public static final class FilterNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<FilterPlanNode> implements FilterPlanNodeBuilder {
		private Expression mCondition;

		@Override
		public FilterPlanNodeBuilder cardinality(final Cardinality theCardinality) {
			return (FilterPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public FilterPlanNodeBuilder cost(final double theCost) {
			return (FilterPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		public FilterPlanNodeBuilder constraint(final Expression theCondition) {
			mCondition = theCondition;
			return this;
		}

		@Override
		public Expression getConstraint() {
			return mCondition;
		}

		@Override
		public FilterPlanNodeBuilder arg(final PlanNode theNode) {
			super.arg(theNode);
			return this;
		}

		@Override
		protected void validate() {
			super.validate();

			// A filter without a condition is rejected here with IllegalStateException, before
			// createNode runs.
			Preconditions.checkState(mCondition != null, "Filter nodes must have a condition");
		}

		@Override
		protected FilterPlanNode createNode() {
			return new FilterPlanNodeImpl(mArg, mCondition, mCost, mCardinality);
		}
	}
}
