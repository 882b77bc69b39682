/*
 * A plan node that yields no rows: it has no duplicates, zero cost and cardinality, and six empty
 * variable sets. copy and the builder each return a new instance, since the node holds no state of
 * its own to carry over.
 */
package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;

final class EmptyNodeImpl extends AbstractPlanNode implements EmptyNode {

	public EmptyNodeImpl() {
		super(false, 0, 0,
		      ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(),
		      ImmutableSet.of(), ImmutableSet.of());
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Empty;
	}

	@Override
	public EmptyNode copy() {
		return new EmptyNodeImpl();
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof EmptyNodeImpl;
	}

	@Override
	public PlanNodeBuilder<EmptyNode> toBuilder() {
		return new EmptyNodeBuilder();
	}

	private static final class EmptyNodeBuilder extends AbstractPlanNodeBuilder<EmptyNode> {

		@Override
		protected EmptyNode createNode() {
			return new EmptyNodeImpl();
		}
	}
}
