/*
 * Plan node that marks the rows of a single child as sorted by one integer key. Like the slice
 * node, it reuses the child's duplicate flag and variable sets. It reports its order as a SortType
 * built from that key. The hash is computed once from the node type and key alone, and copies
 * reuse the cached value. Nodes are built through the nested builder, which refuses a key of -1.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

final class SortPlanNodeImpl extends AbstractUnaryPlanNode implements SortPlanNode {

	private final int mSortKey;
	/**
	 * Cached at construction because the key never changes; the argument is not part of it, so
	 * sorts by the same key over different children share a hash, while equals can still tell them
	 * apart.
	 */
	private final int mHashCode;

	protected SortPlanNodeImpl(SortPlanNodeImpl theNode) {
		super(theNode);
		mSortKey = theNode.mSortKey;
		mHashCode = theNode.mHashCode;
	}

    SortPlanNodeImpl(int theSortKey, PlanNode theChild, double theCost, double theCardinality) {
		super(theChild,
		      theChild.hasDuplicates(),
		      theCost,
		      theCardinality,
		      theChild.getSubjectVars(),
		      theChild.getPredicateVars(),
		      theChild.getObjectVars(),
		      theChild.getContextVars(),
		      theChild.getAssuredVars(),
		      theChild.getAllVars());
		mSortKey = theSortKey;
		mHashCode = Objects.hashCode(PlanNodeType.Sort, mSortKey);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Sort;
	}

    @Override
    public SortNodeBuilder toBuilder() {
        // The key is read back through getSortType().getSingleSortKey(); for a non-negative key k,
        // SortType.by(k) holds only k, so the builder gets k again.
        return new SortNodeBuilderImpl().sort(getSortType().getSingleSortKey()).arg(getArg()).cost(getCost()).cardinality(getCardinality());
    }

    @Override
	public SortPlanNode copy() {
		return new SortPlanNodeImpl(this);
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Sort(key=" + mSortKey + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

    @Override
    public SortType getSortType() {
        // A negative key maps to the UNSORTED singleton; any other key gives a SortType holding
        // just that key.
        return SortType.by(mSortKey);
    }

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof SortPlanNodeImpl;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact same runtime class, then super.equals, and only then compares the
		// key.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		SortPlanNodeImpl that = (SortPlanNodeImpl) o;

		return mSortKey == that.mSortKey;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

    public static final class SortNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<SortPlanNode> implements SortNodeBuilder {

        /**
         * -1 marks "no key chosen yet" and is what validate rejects.
         */
        private int mSortKey = -1;

        @Override
        public SortNodeBuilder arg(PlanNode theNode) {
            // Returns this so that chained calls keep the SortNodeBuilder type.
            super.arg(theNode);
            return this;
        }

        @Override
        public SortNodeBuilder sort(int theSortKey) {
            this.mSortKey = theSortKey;
            return this;
        }

        @Override
        public SortNodeBuilder cardinality(double theCardinality) {
            return (SortNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public SortNodeBuilder cost(double theCost) {
            return (SortNodeBuilder) super.cost(theCost);
        }

        @Override
        protected void validate() {
            super.validate();
            Preconditions.checkState(mSortKey != -1, "You must specify a sort key for a sort node");
        }

        @Override
        protected SortPlanNode createNode() {
            return new SortPlanNodeImpl(mSortKey, mArg, mCost, mCardinality);
        }
    }
}
