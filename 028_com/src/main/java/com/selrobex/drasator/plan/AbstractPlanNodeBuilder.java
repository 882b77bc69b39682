/*
 * Base for plan-node builders: setters store cost and cardinality and return the builder for
 * chaining. build runs validate and then createNode, so each subclass adds its checks to validate
 * and does the construction in createNode.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

public abstract class AbstractPlanNodeBuilder<T extends PlanNode> implements PlanNodeBuilder<T> {

	protected double mCost = Double.POSITIVE_INFINITY;

	protected Cardinality mCardinality = Cardinality.UNKNOWN;

	/**
	 * Null here means no sort type was set; getSortType returns it as is.
	 */
	protected SortType mSortType = null;

	@Override
	public PlanNodeBuilder<T> cost(double theCost) {
		mCost = theCost;
		return this;
	}

	@Override
	public PlanNodeBuilder<T> cardinality(Cardinality theCardinality) {
		mCardinality = theCardinality;
		return this;
	}

	@Override
	public Cardinality getCardinality() {
		return mCardinality;
	}

	@Override
	public double getCost() {
		return mCost;
	}

	/**
	 * The sort type set on this builder, null while none is set.
	 */
	@Override
	public SortType getSortType() {
		return mSortType;
	}

	@Override
	public T build() {
		// Checks run first, so createNode can assume every field validate requires is present.
		validate();

		return createNode();
	}

	protected abstract T createNode();

	/**
	 * No checks at this level; subclasses override it and call super so that checks stack up.
	 */
	protected void validate() {

	}
}
