/*
 * Plan node that applies an offset and an optional limit to a single child node, with -1 as the
 * "no limit" value. It reuses the child's duplicate flag, variable sets and sort order, and keeps
 * only its own cost, cardinality and the two bounds. New nodes come from the nested builder, which
 * defaults to offset 0 and no limit, and whose validate override rejects a negative offset or a
 * negative limit other than -1. toBuilder goes the other way, seeding a builder with this node's
 * values.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

final class SlicePlanNodeImpl extends AbstractUnaryPlanNode implements SlicePlanNode {

	private final long mOffset;
	private final long mLimit;

	/**
	 * Every variable set and the duplicate flag come straight from the argument, so this node
	 * exposes the same variables as its child.
	 */
	protected SlicePlanNodeImpl(long theOffset, long theLimit, PlanNode theArg, double theCost, double theCardinality) {
		super(theArg,
			  theArg.hasDuplicates(),
			  theCost,
			  theCardinality,
			  theArg.getSubjectVars(),
			  theArg.getPredicateVars(),
			  theArg.getObjectVars(),
			  theArg.getContextVars(),
			  theArg.getAssuredVars(),
			  theArg.getAllVars());
		mOffset = theOffset;
		mLimit = theLimit;
	}

	/**
	 * Copy constructor behind copy(); the bounds are primitives, so assigning them is a full copy
	 * of this class's own state.
	 */
	protected SlicePlanNodeImpl(SlicePlanNodeImpl theNode) {
		super(theNode);
		mOffset = theNode.mOffset;
		mLimit = theNode.mLimit;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Slice;
	}

	@Override
	public String toString() {
		// For example, offset 10 and limit 5 print "Slice(offset=10, limit=5)", while offset 10
		// with limit -1 prints "Slice(offset=10)".
		return "Slice(offset=" + mOffset + (hasLimit() ? ", limit=" + mLimit : "") + ")";
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof SlicePlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		if(theObj == null) {
			return false;
		}
		if(theObj == this) {
			return true;
		}
		
		// Accepts any SlicePlanNode, not only this class, and reads its bounds through the
		// interface getters before deferring to super.equals.
		if(theObj instanceof SlicePlanNode) {
			SlicePlanNode aNode = (SlicePlanNode)theObj;
			
			return mLimit == aNode.getLimit() && mOffset == aNode.getOffset() && super.equals(theObj);
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the argument, the node type and both bounds.
		return Objects.hashCode(getArg(), PlanNodeType.Slice, mLimit, mOffset);
	}

	@Override
	public SlicePlanNode copy() {
		return new SlicePlanNodeImpl(this);
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public final long getOffset() {
		return mOffset;
	}

	@Override
	public final long getLimit() {
		return mLimit;
	}

	@Override
	public final boolean hasLimit() {
		// -1 is the builder's default and means no limit was set.
		return mLimit != -1;
	}

	@Override
	public SlicePlanNodeBuilder toBuilder() {
		// Copies cost, cardinality, argument and both bounds into a new builder, so a caller can
		// change one value and build an altered node.
		return new SlicePlanNodeBuilderImpl().cost(mCost).cardinality(mCardinality).arg(getArg()).offset(mOffset).limit(mLimit);
	}

    @Override
    public SortType getSortType() {
        // Reports the argument's sort type unchanged rather than keeping one of its own.
        return getArg().getSortType();
    }

    static final class SlicePlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<SlicePlanNode> implements SlicePlanNodeBuilder {

		/**
		 * Defaults give offset 0 and no limit (-1) when the caller sets neither.
		 */
		private long mOffset = 0;
		private long mLimit = -1;

		@Override
		protected SlicePlanNode createNode() {
			return new SlicePlanNodeImpl(mOffset, mLimit, mArg, mCost, mCardinality);
		}

		@Override
		protected void validate() {
			super.validate();
			// Zero passes both checks; a failing value, such as offset -1 or limit -2, makes
			// checkState throw IllegalStateException.
			Preconditions.checkState(mOffset >= 0, "Offset must be a positive number");
			Preconditions.checkState(mLimit == -1 || mLimit >= 0, "Limit must be a positive number");
		}

		@Override
		public SlicePlanNodeBuilder arg(PlanNode theNode) {
			// Narrows the return type so chained calls stay on SlicePlanNodeBuilder and can still
			// reach offset and limit.
			return (SlicePlanNodeBuilder)super.arg(theNode);
		}

		@Override
		public SlicePlanNodeBuilder cardinality(double theCardinality) {
			return (SlicePlanNodeBuilder)super.cardinality(theCardinality);
		}

		@Override
		public SlicePlanNodeBuilder cost(double theCost) {
			return (SlicePlanNodeBuilder)super.cost(theCost);
		}

		@Override
		public long getOffset() {
			return mOffset;
		}

		@Override
		public long getLimit() {
			return mLimit;
		}

		@Override
		public boolean hasLimit() {
			return mLimit != -1;
		}

		@Override
		public SlicePlanNodeBuilder offset(long theOffset) {
			mOffset = theOffset;
			return this;
		}

		@Override
		public SlicePlanNodeBuilder limit(long theLimit) {
			mLimit = theLimit;
			return this;
		}
	}
}
