/*
 * Builder base for one-child nodes: it stores the argument, returns itself from the cost and
 * cardinality setters for chaining, and validate refuses to build without an argument.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Preconditions;

public abstract class AbstractUnaryPlanNodeBuilder<T extends UnaryPlanNode> extends AbstractPlanNodeBuilder<T> implements UnaryPlanNodeBuilder<T> {

	protected PlanNode mArg;

	protected AbstractUnaryPlanNodeBuilder() {
		super();
	}

	protected AbstractUnaryPlanNodeBuilder(T theNode) {
		// Only the argument is taken from the node; cost and cardinality stay at infinity and
		// UNKNOWN until set.
		mArg = theNode.getArg();
	}

	@Override
	public UnaryPlanNodeBuilder<T> arg(PlanNode theNode) {
		mArg = theNode;

		return this;
	}

	@Override
	public PlanNode getArg() {
		return mArg;
	}

	@Override
	public UnaryPlanNodeBuilder<T> cost(double theCost) {
		// The parent returns this builder, so the cast always holds and only narrows the return
		// type.
		return (UnaryPlanNodeBuilder<T>) super.cost(theCost);
	}

	@Override
	public UnaryPlanNodeBuilder<T> cardinality(Cardinality theCardinality) {
		return (UnaryPlanNodeBuilder<T>) super.cardinality(theCardinality);
	}

	@Override
	protected void validate() {
		super.validate();

		// A null argument fails build here unless a subclass skips validate.
		Preconditions.checkState(mArg != null, "Unary nodes must have a child");
	}
}
