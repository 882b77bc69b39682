package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * <p>An implementation of a Sort {@link com.selrobex.drasator.plan.PlanNode plan node}.</p>
 */
final class SortPlanNodeImpl extends AbstractUnaryPlanNode implements SortPlanNode {

	/**
	 * A key used to determine how the columns in the implementation should be sorted
	 */
	private final int mSortKey;
	/**
	 * Computed once at construction from the sort key and the child's hash. It stays correct only
	 * while the child's hash does not change.
	 */
	private final int mHashCode;

	protected SortPlanNodeImpl(SortPlanNodeImpl theNode) {
		super(theNode);

		mSortKey = theNode.mSortKey;
		// A copy has the same key and child, so the cached hash is reused rather than recomputed.
		mHashCode = theNode.mHashCode;
	}

	/**
	 * Create a new {@link com.selrobex.drasator.plan.SortPlanNode}.
	 *
	 * @param theSortKey A key used to determine how the columns in the implementation should be sorted
	 * @param theChild     The child of this node
	 * @param theCost     The data cost of generating this node
	 * @param theCardinality The estimated cardinality
	 */
	/*package*/ SortPlanNodeImpl(final int theSortKey, final PlanNode theChild,
	                             final double theCost, final Cardinality theCardinality) {
		super(theChild, theChild.hasDuplicates(), theCost, theCardinality, theChild.getSubjectVars(), theChild.getPredicateVars(), theChild.getObjectVars(), theChild.getContextVars(), theChild.getAssuredVars(), theChild.getAllVars());

		mSortKey = theSortKey;
		mHashCode = Objects.hashCode(PlanNodeType.Sort, mSortKey, theChild.hashCode());
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Sort;
	}

	@Override
	public SortNodeBuilder toBuilder() {
		// The key is read back through the sort type, which must give the single key this node was
		// built with.
		return new SortNodeBuilderImpl()
				.sort(getSortType().getSingleSortKey())
				.arg(getArg())
				.cost(getCost())
				.cardinality(getCardinality());
	}

	@Override
	public SortPlanNode copy() {
		return new SortPlanNodeImpl(this);
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Sort(key=" + mSortKey + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	@Override
	public SortType getSortType() {
		return SortType.by(mSortKey);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof SortPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// Only the exact same class can match, unlike the slice node's interface-wide check.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		SortPlanNodeImpl that = (SortPlanNodeImpl) o;

		return mSortKey == that.mSortKey;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	/**
	 * A builder that builds {@link com.selrobex.drasator.plan.SortPlanNode sort nodes}.
	 */
	public static final class SortNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<SortPlanNode> implements SortNodeBuilder {

		/**
		 * A key used to determine how the columns in the implementation should be sorted
		 */
		private int mSortKey = -1;

		@Override
		public SortNodeBuilder arg(final PlanNode theNode) {
			super.arg(theNode);

			return this;
		}

		@Override
		public SortNodeBuilder sort(final int theSortKey) {
			mSortKey = theSortKey;

			return this;
		}

		@Override
		public SortNodeBuilder cardinality(final Cardinality theCardinality) {
			return (SortNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public SortNodeBuilder cost(final double theCost) {
			return (SortNodeBuilder) super.cost(theCost);
		}

		@Override
		protected void validate() {
			super.validate();

			Preconditions.checkState(mSortKey != -1, "You must specify a sort key for a sort node");
		}

		@Override
		protected SortPlanNode createNode() {
			// The cardinality always comes from the child; any value passed to cardinality() is
			// not used here.
			return new SortPlanNodeImpl(mSortKey, mArg, mCost, mArg.getCardinality());
		}
	}
}
