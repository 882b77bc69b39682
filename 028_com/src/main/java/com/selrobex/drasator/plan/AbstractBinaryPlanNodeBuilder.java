/*
 * Base builder for nodes with two children: it collects left and right arguments next to the cost
 * and cardinality kept by the parent builder, and validate refuses to build without both.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Preconditions;

public abstract class AbstractBinaryPlanNodeBuilder<T extends BinaryPlanNode> extends AbstractPlanNodeBuilder<T>
		implements BinaryPlanNodeBuilder<T> {

	protected PlanNode mLeft;

	protected PlanNode mRight;

	@Override
	public BinaryPlanNodeBuilder<T> right(PlanNode theRight) {
		mRight = theRight;

		return this;
	}

	@Override
	public BinaryPlanNodeBuilder<T> left(PlanNode theLeft) {
		mLeft = theLeft;

		return this;
	}

	@Override
	public BinaryPlanNodeBuilder<T> cardinality(Cardinality theCardinality) {
		// The parent setter returns this builder, so the cast always holds and only narrows the
		// type for chained calls.
		return (BinaryPlanNodeBuilder<T>) super.cardinality(theCardinality);
	}

	@Override
	public BinaryPlanNodeBuilder<T> cost(double theCost) {
		return (BinaryPlanNodeBuilder<T>) super.cost(theCost);
	}

	@Override
	public PlanNode getLeft() {
		return mLeft;
	}

	@Override
	public PlanNode getRight() {
		return mRight;
	}

	@Override
	protected void validate() {
		super.validate();

		// Runs after the parent checks; a missing left or right child fails build with an
		// IllegalStateException before createNode is reached.
		Preconditions.checkState(mLeft != null, "Binary node must have a left argument");
		Preconditions.checkState(mRight != null, "Binary node must have a right argument");
	}
}
