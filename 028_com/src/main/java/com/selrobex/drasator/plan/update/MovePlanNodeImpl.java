/*
 * Implements the move node on the shared graph-update base, which holds the silent flag, the
 * source and the destination. The nested builder collects these through chained setters, and its
 * validate step insists on a destination before createNode builds the node. toBuilder seeds a
 * builder from an existing node; copy uses the copy constructor. UpdatePlanNodes.transform
 * rewrites a move between distinct graphs into a sequence of clears and a modify.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.google.common.base.Preconditions;
import com.drasator.stark.Resource;

final class MovePlanNodeImpl extends AbstractGraphUpdatePlanNode implements MovePlanNode {
	MovePlanNodeImpl(final boolean theSilent, final Resource theSource, final Resource theDestination) {
		super(theSilent, theSource, theDestination);
	}

	MovePlanNodeImpl(final MovePlanNodeImpl theMovePlanNode) {
		super(theMovePlanNode);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof MovePlanNodeImpl;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Move;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public MovePlanNodeBuilder toBuilder() {
		return new MovePlanNodeBuilderImpl(this);
	}

	@Override
	public PlanNode copy() {
		return new MovePlanNodeImpl(this);
	}

	static class MovePlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<MovePlanNode> implements MovePlanNodeBuilder {
		MovePlanNodeBuilderImpl() {
		}

		/**
		 * Accepts any graph-update node and relies on the base builder to copy its flag, source
		 * and destination.
		 */
		MovePlanNodeBuilderImpl(final GraphUpdatePlanNode theNode) {
			super(theNode);
		}

		@Override
		public MovePlanNodeBuilder destination(final Resource theResource) {
			return (MovePlanNodeBuilder) super.destination(theResource);
		}

		@Override
		public MovePlanNodeBuilder silent(final boolean theIsSilent) {
			return (MovePlanNodeBuilder) super.silent(theIsSilent);
		}

		@Override
		public MovePlanNodeBuilder source(final Resource theResource) {
			return (MovePlanNodeBuilder) super.source(theResource);
		}

		@Override
		protected void validate() {
			super.validate();

			// A move has no default destination, unlike a load, so a missing destination fails
			// validation with IllegalStateException.
			Preconditions.checkState(mDestination != null, "You must specify a destination graph.");
		}

		@Override
		protected MovePlanNode createNode() {
			return new MovePlanNodeImpl(mIsSilent, mSource, mDestination);
		}
	}
}
