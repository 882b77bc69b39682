/*
 * Describes a plan node with no child, no variables and fixed cost and cardinality constants;
 * every instance is built from the same values, visitors are dispatched to their SingletonNode
 * overload, and canEquals limits equality to other instances of this class.
 */
package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;

/**
 * <p>Implementation of the {@link com.selrobex.drasator.plan.SingletonNode}.</p>
 */
final class SingletonNodeImpl extends AbstractPlanNode implements SingletonNode {

	public SingletonNodeImpl() {
		// Every argument is a constant, so all instances carry identical state; this is why copy
		// and the builder can simply construct a new one.
		super(false, 0.0, 1.0, ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of());
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Singleton;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public SingletonNode copy() {
		return new SingletonNodeImpl();
	}

	@Override
	public PlanNodeBuilder<SingletonNode> toBuilder() {
		return new SingletonNodeBuilder();
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof SingletonNodeImpl;
	}

	private static final class SingletonNodeBuilder
			extends AbstractPlanNodeBuilder<SingletonNode> {
		@Override
		protected SingletonNode createNode() {
			return new SingletonNodeImpl();
		}
	}
}
