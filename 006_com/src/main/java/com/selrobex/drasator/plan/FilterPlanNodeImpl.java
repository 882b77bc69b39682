/*
 * Implements the filter node. It takes every variable set and the duplicates flag from its input,
 * since filtering drops rows but binds nothing new, and it holds the condition expression. The
 * builder collects input, condition, cost and cardinality, refuses to build without a condition,
 * and then calls the four-argument constructor. Both copy and toBuilder give the new node or
 * builder its own copy of the condition.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.expr.VarBindingCollectorVisitor;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;

final class FilterPlanNodeImpl extends AbstractUnaryPlanNode implements FilterPlanNode {

	private final ValueProvider mCondition;

	FilterPlanNodeImpl(PlanNode theArg, ValueProvider theCondition, double theCost, double theCardinality) {
		// The input must be non-null here, because its variable sets and duplicates flag are read
		// directly.
		super(theArg, theArg.hasDuplicates(), theCost, theCardinality,
		      theArg.getSubjectVars(), theArg.getPredicateVars(),
		      theArg.getObjectVars(), theArg.getContextVars(),
		      theArg.getAssuredVars(), theArg.getAllVars());
		mCost = theCost;
		mCardinality = theCardinality;

		mCondition = theCondition;
	}

	FilterPlanNodeImpl(FilterPlanNodeImpl theNode) {
		super(theNode);
		// Deep-copies the condition so the copy can be changed without touching this node; a null
		// condition stays null.
		mCondition = theNode.mCondition == null ? null : theNode.mCondition.copy();
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Filter;
	}

	@Override
	public FilterPlanNodeBuilder toBuilder() {
		return new FilterNodeBuilderImpl()
			.arg(getArg())
			.condition(getCondition().copy())
			.cost(getCost())
			.cardinality(getCardinality());
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * Rows keep the input's sort order, or UNSORTED when there is no input.
	 */
	@Override
	public SortType getSortType() {
		// TODO this should be fixed for any filter that does not use a subject
		// var binding can retain the order of the earlier node
		return getArg() != null ? getArg().getSortType() : SortType.UNSORTED;
	}

	@Override
	public String toString() {
		// For example "Filter (cond card=10.0 cost=5.0)", with the condition part left empty when
		// it is null.
		return "Filter (" +
			   (mCondition != null ? mCondition : "") +
			   " card=" + getCardinality() +
			   " cost=" + getCost() + ")";
	}

	@Override
	public FilterPlanNode copy() {
		return new FilterPlanNodeImpl(this);
	}

	@Override
	public ValueProvider getCondition() {
		return mCondition;
	}

	@Override
	public Set<Integer> vars() {
		ValueProvider aFilter = getCondition();

		// A node with no condition reports no variables rather than failing.
		if (aFilter == null) {
			return Collections.emptySet();
		}
		return VarBindingCollectorVisitor.vars(aFilter);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof FilterPlanNodeImpl;
	}

	@Override
	public int hashCode() {
		// A null condition adds 0, which matches equals, since that compares conditions
		// null-safely through Objects.equal.
		return super.hashCode() + (mCondition == null ? 0 : mCondition.hashCode());
	}

	@Override
	public boolean equals(Object theObj) {
		return super.equals(theObj) && Objects.equal(mCondition, ((FilterPlanNodeImpl) theObj).mCondition);
	}

	public static final class FilterNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<FilterPlanNode> implements FilterPlanNodeBuilder {

		private ValueProvider mCondition;

		@Override
		public FilterPlanNodeBuilder cardinality(double theCardinality) {
			// Narrows the inherited return type so that chained calls keep the filter builder's
			// methods.
			return (FilterPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public FilterPlanNodeBuilder cost(double theCost) {
			return (FilterPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		public FilterPlanNodeBuilder condition(ValueProvider theCondition) {
			mCondition = theCondition;
			return this;
		}

		@Override
		public ValueProvider getCondition() {
			return mCondition;
		}

		@Override
		public FilterPlanNodeBuilder arg(PlanNode theArg) {
			super.arg(theArg);
			return this;
		}

		@Override
		protected void validate() {
			super.validate();
			// Added on top of the inherited checks: a filter without a condition cannot be built.
			Preconditions.checkState(mCondition != null, "Filter nodes must have a condition");
		}

		@Override
		protected FilterPlanNode createNode() {
			// Cost and cardinality are taken exactly as they were set on the builder.
			return new FilterPlanNodeImpl(mArg, mCondition, mCost, mCardinality);
		}
	}
}
