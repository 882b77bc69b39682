/*
 * Plan node that applies an offset and an optional limit to the rows of a single argument node. It
 * takes its variable sets and sort order unchanged from the argument, because it only drops rows.
 * Nodes are made through SlicePlanNodeBuilderImpl, which clamps the offset and checks the limit
 * before createNode runs. toBuilder reloads every field into a new builder, so a node can be
 * changed and rebuilt.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * @see com.selrobex.drasator.plan.SlicePlanNode
 *
 */
final class SlicePlanNodeImpl extends AbstractUnaryPlanNode implements SlicePlanNode {

	/**
	 * Rows to skip; the builder's offset() clamps this to zero or above.
	 */
	private final long mOffset;
	/**
	 * Maximum rows to return, or NO_LIMIT when only the offset applies.
	 */
	private final long mLimit;
	
	/**
	 * Creates a new slice node over the given argument.
	 */
	protected SlicePlanNodeImpl(final long theOffset,
								final long theLimit,
								final PlanNode theArg,
								final double theCost,
								final Cardinality theCardinality) {
		super(theArg,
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
	 * Copy constructor.
	 */
	protected SlicePlanNodeImpl(final SlicePlanNodeImpl theNode) {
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
		// With offset 10 and limit 5 this gives "Slice(offset=10, limit=5)"; with no limit, only
		// "Slice(offset=10)".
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
			final SlicePlanNode aNode = (SlicePlanNode) theObj;
			return mLimit == aNode.getLimit()
				   && mOffset == aNode.getOffset()
				   && super.equals(theObj);
		}
		else {
			return false;
		}
	}

	
	@Override
	public int hashCode() {
		// Hashes the argument, type, limit and offset, so nodes that are equal here get the same
		// hash.
		return Objects.hashCode(getArg(), getType(), mLimit, mOffset);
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
	    return mLimit != NO_LIMIT;
	}

	@Override
	public SlicePlanNodeBuilder toBuilder() {
        // The casts in the builder overrides let this chain keep the slice builder type after each
        // shared setter.
        return new SlicePlanNodeBuilderImpl().cost(mCost)
		                                     .cardinality(mCardinality)
		                                     .arg(getArg())
		                                     .offset(mOffset)
		                                     .limit(mLimit);
	}

	@Override
	public SortType getSortType() {
		// Skipping leading rows or cutting trailing rows keeps the order, so the argument's sort
		// type carries through.
		return getArg().getSortType();
	}

	/**
	 * Builder class for {@link SlicePlanNode}s.
	 * 
	 */
	static final class SlicePlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<SlicePlanNode> implements SlicePlanNodeBuilder {

		/**
		 * Defaults give an offset of 0 and no limit, so a builder with only an argument set passes
		 * the rows through unchanged.
		 */
		private long mOffset = 0L;
		private long mLimit = NO_LIMIT;

		@Override
		protected SlicePlanNode createNode() {
			return new SlicePlanNodeImpl(mOffset, mLimit, mArg, mCost, mCardinality);
		}
		
		@Override
		protected void validate() {
			super.validate();
			Preconditions.checkState(mOffset >= 0L, "Offset must be a positive number");
			// A limit of -5 fails this check, while -1 passes because it equals NO_LIMIT.
			Preconditions.checkState(mLimit == NO_LIMIT || mLimit >= 0L, "Limit must be a positive number");
		}

		@Override
		public SlicePlanNodeBuilder arg(final PlanNode theNode) {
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
	        return mLimit != NO_LIMIT;
	    }

		@Override
		public SlicePlanNodeBuilder offset(final long theOffset) {
			// An offset of -3 is stored as 0, so the offset check in validate cannot fail for
			// values set here.
			mOffset = Math.max(0L, theOffset);
			return this;
		}

		@Override
		public SlicePlanNodeBuilder limit(final long theLimit) {
			mLimit = theLimit;
			return this;
		}
	}
}
