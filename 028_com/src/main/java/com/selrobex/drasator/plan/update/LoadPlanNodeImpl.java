/*
 * Implements the load node on the shared graph-update base, which keeps the silent flag, the
 * source and the destination. The nested builder collects these through chained setters. Its
 * validate step replaces a missing destination with the default context and requires an IRI
 * source. toBuilder seeds a builder from this node; copy uses the copy constructor instead.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

final class LoadPlanNodeImpl extends AbstractGraphUpdatePlanNode implements LoadPlanNode {
	LoadPlanNodeImpl(final boolean theSilent, final Resource theSource, final Resource theDestination) {
		super(theSilent, theSource, theDestination);
	}

	LoadPlanNodeImpl(final LoadPlanNodeImpl theLoadPlanNode) {
		super(theLoadPlanNode);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof LoadPlanNodeImpl;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Load;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public LoadPlanNodeBuilder toBuilder() {
		return new LoadPlanNodeBuilderImpl(this);
	}

	@Override
	public PlanNode copy() {
		return new LoadPlanNodeImpl(this);
	}

	static class LoadPlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<LoadPlanNode> implements LoadPlanNodeBuilder {
		LoadPlanNodeBuilderImpl() {
		}

		/**
		 * Takes any graph-update node, not just a load node, and leaves the copying of the silent
		 * flag, source and destination to the base builder.
		 */
		LoadPlanNodeBuilderImpl(final GraphUpdatePlanNode theNode) {
			super(theNode);
		}

		@Override
		public LoadPlanNodeBuilder destination(final Resource theResource) {
			return (LoadPlanNodeBuilder) super.destination(theResource);
		}

		@Override
		public LoadPlanNodeBuilder silent(final boolean theIsSilent) {
			return (LoadPlanNodeBuilder) super.silent(theIsSilent);
		}

		@Override
		public LoadPlanNodeBuilder source(final Resource theResource) {
			return (LoadPlanNodeBuilder) super.source(theResource);
		}

		@Override
		protected void validate() {
			super.validate();

			// A load with no destination falls back to the default context, so, unlike a move, it
			// never fails validation for a null destination.
			if (mDestination == null) {
				mDestination = Contexts.DEFAULT;
			}

			// Only an IRI passes this check. A blank-node source fails it with
			// IllegalStateException, and so does a null source, because instanceof is false for
			// null.
			Preconditions.checkState(mSource instanceof IRI, "Cannot have a BNode source for a load");
		}

		@Override
		protected LoadPlanNode createNode() {
			return new LoadPlanNodeImpl(mIsSilent, mSource, mDestination);
		}
	}
}
