/*
 * Models a slice over a child plan node: an offset plus an optional limit, where -1 means no
 * limit. The duplicates flag, all variable sets and the sort type come from the child, so the node
 * adds only the window, its cost and its cardinality. Nodes are made through the nested builder,
 * which clamps the offset and validates both values before createNode runs, and toBuilder refills
 * a builder from an existing node.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * <p>An implementation of a Slice {@link com.selrobex.drasator.plan.PlanNode plan node}.</p>
 */
final class SlicePlanNodeImpl extends AbstractUnaryPlanNode implements SlicePlanNode {

	/**
	 * The offset
	 */
	private final long mOffset;

	/**
	 * The limit
	 */
	private final long mLimit;

	/**
	 * Create a new {@link com.selrobex.drasator.plan.SlicePlanNode}.
	 * @param theOffset  The offset
	 * @param theLimit   The limit, or -1 for no limit
	 * @param theArg     The child of this node
	 * @param theCost     The data cost of generating this node
	 * @param theCardinality The estimated cardinality
	 */
	protected SlicePlanNodeImpl(long theOffset, long theLimit, final PlanNode theArg,
	                            final double theCost, final Cardinality theCardinality) {
		// The child's duplicates flag and variable sets pass through unchanged, so a slice exposes
		// exactly the child's variables.
		super(theArg,
				theArg.hasDuplicates(),
				theCost, theCardinality,
				theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());

		mOffset = theOffset;
		mLimit = theLimit;
	}

	/**
	 * Copy constructor used by copy(); the superclass copies the child and the shared fields.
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
		// With offset 10 and limit -1 this gives "Slice(offset=10)"; with limit 5 it gives
		// "Slice(offset=10, limit=5)".
		return "Slice(offset=" + mOffset + (hasLimit() ? ", limit=" + mLimit : "") + ")";
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof SlicePlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof SlicePlanNode) {
			SlicePlanNode aNode = (SlicePlanNode) theObj;

			// Matches any SlicePlanNode through its getters, not only this class, and leaves the
			// remaining checks to super.equals.
			return mLimit == aNode.getLimit() && mOffset == aNode.getOffset() && super.equals(theObj);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Built from the child, the node type, limit and offset; cost and cardinality are not
		// included.
		return Objects.hashCode(getArg(), PlanNodeType.Slice, mLimit, mOffset);
	}

	@Override
	public SlicePlanNode copy() {
		return new SlicePlanNodeImpl(this);
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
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
		return mLimit != -1;
	}

	@Override
	public SlicePlanNodeBuilder toBuilder() {
		// Copies cost, cardinality, child, offset and limit, so building straight from the result
		// gives a node with the same settings.
		return new SlicePlanNodeBuilderImpl()
				.cost(mCost)
				.cardinality(mCardinality)
				.arg(getArg())
				.offset(mOffset)
				.limit(mLimit);
	}

	@Override
	public SortType getSortType() {
		// A slice does not reorder its child's rows, so the sort type is delegated.
		return getArg().getSortType();
	}

	/**
	 * A builder that builds {@link com.selrobex.drasator.plan.SlicePlanNode slice nodes}.
	 */
	static final class SlicePlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<SlicePlanNode> implements SlicePlanNodeBuilder {

		/**
		 * The current offset for the node being built
		 */
		private long mOffset = 0;

		/**
		 * Stays -1, meaning no limit, unless limit() is called.
		 */
		private long mLimit = -1;

		@Override
		protected SlicePlanNode createNode() {
			return new SlicePlanNodeImpl(mOffset, mLimit, mArg, mCost, mCardinality);
		}

		@Override
		protected void validate() {
			super.validate();

			Preconditions.checkState(mOffset >= 0, "Offset must be a positive number");
			// Only -1 or a non-negative limit passes; for example -2 throws IllegalStateException.
			Preconditions.checkState(mLimit == -1 || mLimit >= 0, "Limit must be a positive number");
		}

		@Override
		public SlicePlanNodeBuilder arg(final PlanNode theNode) {
			// Narrows the return type so a chain can go on to offset and limit.
			return (SlicePlanNodeBuilder) super.arg(theNode);
		}

		@Override
		public SlicePlanNodeBuilder cardinality(final Cardinality theCardinality) {
			return (SlicePlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public SlicePlanNodeBuilder cost(final double theCost) {
			return (SlicePlanNodeBuilder) super.cost(theCost);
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
		public SlicePlanNodeBuilder offset(final long theOffset) {
			// Negative offsets are clamped, for example offset(-5) stores 0.
			mOffset = Math.max(0, theOffset);

			return this;
		}

		@Override
		public SlicePlanNodeBuilder limit(final long theLimit) {
			// Stored as given; an invalid value is only rejected by validate.
			mLimit = theLimit;

			return this;
		}
	}
}
