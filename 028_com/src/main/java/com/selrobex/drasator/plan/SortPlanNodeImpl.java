/*
 * Unary plan node that orders its argument's rows by one integer sort key. It keeps the argument's
 * variable sets and reports SortType.by(key) as its sort order. The hash is computed once in the
 * constructor from the type, the key and the child's hash, and the copy constructor reuses it.
 * Nodes come from SortNodeBuilderImpl, which requires a sort key.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

final class SortPlanNodeImpl extends AbstractUnaryPlanNode implements SortPlanNode {

    private final int mSortKey;
    /**
     * Cached once so repeated hashing does not walk the child tree again.
     */
    private final int mHashCode;

    protected SortPlanNodeImpl(final SortPlanNodeImpl theNode) {
        super(theNode);
        mSortKey = theNode.mSortKey;
        mHashCode = theNode.mHashCode;
    }

    SortPlanNodeImpl(final int theSortKey, final PlanNode theChild, final double theCost, final Cardinality theCardinality) {
        super(theChild,
              theCost,
              theCardinality,
              theChild.getSubjectVars(),
              theChild.getPredicateVars(),
              theChild.getObjectVars(),
              theChild.getContextVars(),
              theChild.getAssuredVars(),
              theChild.getAllVars());
        mSortKey = theSortKey;
        // Uses the child's current hashCode, so the cached value reflects the child as it is at
        // construction.
        mHashCode = Objects.hashCode(PlanNodeType.Sort, mSortKey, theChild.hashCode());
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Sort;
    }

    @Override
    public SortNodeBuilder toBuilder() {
        // The key is read back through getSortType, so a node built with sort(5) rebuilds with
        // sort(5).
        return new SortNodeBuilderImpl().sort(getSortType().getSingleSortKey())
                                        .arg(getArg())
                                        .cost(getCost())
                                        .cardinality(getCardinality());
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
        // SortType.by maps any negative key to UNSORTED.
        return SortType.by(mSortKey);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof SortPlanNodeImpl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class match, so only other SortPlanNodeImpl instances can be equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SortPlanNodeImpl that = (SortPlanNodeImpl) o;

        return mSortKey == that.mSortKey;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    public static final class SortNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<SortPlanNode> implements SortPlanNode.SortNodeBuilder {

        /**
         * Starts at -1 so validate can tell that sort() was never called.
         */
        private int mSortKey = -1;

        @Override
        public SortPlanNode.SortNodeBuilder arg(final PlanNode theNode) {
            super.arg(theNode);
            return this;
        }

        @Override
        public SortPlanNode.SortNodeBuilder sort(int theSortKey) {
            mSortKey = theSortKey;
            return this;
        }

        @Override
        public SortPlanNode.SortNodeBuilder cardinality(final Cardinality theCardinality) {
            return (SortPlanNode.SortNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public SortPlanNode.SortNodeBuilder cost(final double theCost) {
            return (SortPlanNode.SortNodeBuilder) super.cost(theCost);
        }

        @Override
        protected void validate() {
            super.validate();
            Preconditions.checkState(mSortKey != -1, "You must specify a sort key for a sort node");
        }

        @Override
        protected SortPlanNode createNode() {
            // The node's cardinality comes from the argument's getCardinality(), not from a value
            // set through cardinality().
            return new SortPlanNodeImpl(mSortKey, mArg, mCost, mArg.getCardinality());
        }
    }
}
