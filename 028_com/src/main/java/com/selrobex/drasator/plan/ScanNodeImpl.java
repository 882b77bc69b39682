/*
 * Represents one index scan in a query plan: an index order, subject, predicate and object terms,
 * an optional context term, the named graphs to read, a sort type and two bound-selectivity
 * estimates. Nodes are made through the nested builder. Its createNode works out which variables
 * each position binds and which of them are assured, then passes those sets, cost and cardinality
 * to the superclass. toBuilder goes the other way, so a node is edited by building a new one.
 * Equality and hashing cover the superclass state, order, terms and graphs. They leave out sort
 * type and the selectivities, which are the only values the setters change after construction.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.util.Arrays;

final class ScanNodeImpl extends AbstractPlanNode implements ScanNode {
    private final IndexOrder mOrder;

    private final QueryTerm mSubj;
    private final QueryTerm mPred;
    private final QueryTerm mObj;

    private final QueryTerm mContext;

    private final long[] mNamedGraphs;

    private final SortType mSortType;

    private double mBoundObjectSelectivity = Double.NaN;
    private double mBoundSubjectSelectivity = Double.NaN;

    ScanNodeImpl(final IndexOrder theOrder,
                 final QueryTerm theSubj,
                 final QueryTerm thePred,
                 final QueryTerm theObj,
                 final QueryTerm theContext,
                 long[] theNamedGraphs,
                 SortType theSortType,
                 double theCost,
                 double theCardinality,
                 double theBoundObjectSelectivity,
                 double theBoundSubjectSelectivity,
                 ImmutableSet<Integer> theSubjVars,
                 ImmutableSet<Integer> thePredVars,
                 ImmutableSet<Integer> theObjVars,
                 ImmutableSet<Integer> theContextVars,
                 ImmutableSet<Integer> theAssuredVars,
                 ImmutableSet<Integer> theAllVars) {
        // The first superclass argument is true when more than one graph is listed or when
        // ID.isWildcard accepts the array. theNamedGraphs must not be null here, since reading its
        // length would throw.
        super(theNamedGraphs.length > 1 || ID.isWildcard(theNamedGraphs), theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

        mOrder = theOrder;
        mNamedGraphs = theNamedGraphs;
        mSortType = theSortType;
        mCost = theCost;
        mCardinality = theCardinality;
        mBoundObjectSelectivity = theBoundObjectSelectivity;
        mBoundSubjectSelectivity = theBoundSubjectSelectivity;

        mSubj = theSubj;
        mPred = thePred;
        mObj = theObj;
        mContext = theContext;
    }

    ScanNodeImpl(ScanNodeImpl theNode) {
        super(theNode);

        mOrder = theNode.mOrder;

        mSubj = theNode.mSubj;
        mPred = theNode.mPred;
        mObj = theNode.mObj;
        mContext = theNode.mContext;

        // Terms and order are shared by reference. The graph array goes through ArrayUtil.copyOf,
        // and a null array stays null.
        mNamedGraphs = theNode.mNamedGraphs != null ? ArrayUtil.copyOf(theNode.mNamedGraphs) : null;

        mSortType = theNode.mSortType;

        mBoundObjectSelectivity = theNode.mBoundObjectSelectivity;
        mBoundSubjectSelectivity = theNode.mBoundSubjectSelectivity;
    }

    @Override
    public final PlanNodeType getType() {
        return PlanNodeType.Scan;
    }

    @Override
    public final ScanNodeBuilder toBuilder() {
        // sortType is called after the term and order setters, because each of those resets the
        // builder's sort type to NOT_INITIALIZED. Calling it earlier would lose the node's sort.
        // The variable sets are not carried over; createNode derives them again from the terms.
        return new ScanNodeBuilderImpl().order(getOrder())
                .subject(getSubject())
                .predicate(getPredicate())
                .object(getObject())
                .context(getContext())
                .activeGraph(getNamedGraphs())
                .sortType(getSortType())
                .boundObjectSelectivity(getBoundObjectSelectivity())
                .boundSubjectSelectivity(getBoundSubjectSelectivity())
                .cost(getCost())
                .cardinality(getCardinality());
    }

    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public final SortType getSortType() {
        return mSortType;
    }

    @Override
    public final ScanNodeImpl copy() {
        return new ScanNodeImpl(this);
    }

    @Override
    public String toString() {
        return "Scan["+getCardinality()+"](" + mOrder + "["+mSortType+"], " + mSubj + ", " + mPred + ", " + mObj + ", " + mContext + ", NGs=" + Arrays.toString(mNamedGraphs) + ")";
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ScanNodeImpl;
    }

    @Override
    public int hashCode() {
        // The field list matches equals, so sort type and selectivities are left out here too and
        // equal nodes hash alike.
        return Hashing.combineOrdered(Arrays.asList(HashCode.fromInt(super.hashCode()),
                                               hash(mOrder),
                                               hash(mSubj),
                                               hash(mPred),
                                               hash(mObj),
                                               hash(mContext),
                                               hash(mNamedGraphs))).asInt();
    }

    /**
     * A null field maps to 0, so combineOrdered always gets the same number of entries in the same
     * order.
     */
    private HashCode hash(Object obj) {
        return obj == null ? HashCode.fromInt(0) : HashCode.fromInt(obj.hashCode());
    }
    /**
     * Uses Arrays.hashCode so the hash follows the array's contents, matching the Arrays.equals
     * test in equals.
     */
    private HashCode hash(long[] arr) {
        return arr == null ? HashCode.fromInt(0) : HashCode.fromInt(Arrays.hashCode(arr));
    }

    @Override
    public final long[] getNamedGraphs() {
        return mNamedGraphs;
    }

    @Override
    public boolean equals(Object theObj) {
        // Two nodes that differ only in sort type or selectivity compare equal.
        return theObj == this || 
                theObj instanceof ScanNodeImpl &&
                super.equals(theObj) &&
                Objects.equal(mOrder, ((ScanNodeImpl) theObj).mOrder) &&
                Objects.equal(mSubj, ((ScanNodeImpl) theObj).mSubj) &&
                Objects.equal(mPred, ((ScanNodeImpl) theObj).mPred) &&
                Objects.equal(mObj, ((ScanNodeImpl) theObj).mObj) &&
                Objects.equal(mContext, ((ScanNodeImpl) theObj).mContext) &&
                Arrays.equals(mNamedGraphs, ((ScanNodeImpl) theObj).mNamedGraphs);
    }

    @Override
    public final QueryTerm getSubject() {
        return mSubj;
    }

    @Override
    public final QueryTerm getPredicate() {
        return mPred;
    }

    @Override
    public final QueryTerm getObject() {
        return mObj;
    }

    @Override
    public final QueryTerm getContext() {
        return mContext;
    }

    @Override
    public final IndexOrder getOrder() {
        return mOrder;
    }

    /**
     * These four tests delegate to the IndexOrder classification of the scan's order.
     */
    @Override
    public final boolean isTripleScan() {
        return mOrder.isTernary();
    }

    @Override
    public final boolean isBinaryScan() {
        return mOrder.isBinary();
    }

    @Override
    public final boolean isUnaryScan() {
        return mOrder.isUnary();
    }

    @Override
    public final boolean isContextScan() {
        return mOrder.isContext();
    }

    @Override
    public double getBoundObjectSelectivity() {
        return mBoundObjectSelectivity;
    }

    /**
     * Mutates the node in place and returns it for chaining. The selectivities are excluded from
     * equals and hashCode, so changing them leaves the node's hash unchanged while it sits in a
     * hash-based collection.
     */
    @Override
    public ScanNode setBoundObjectSelectivity(double theBoundObjectSelectivity) {
        mBoundObjectSelectivity = theBoundObjectSelectivity;
        return this;
    }

    @Override
    public double getBoundSubjectSelectivity() {
        return mBoundSubjectSelectivity;
    }

    @Override
    public ScanNode setBoundSubjectSelectivity(double theBoundSubjectSelectivity) {
        mBoundSubjectSelectivity = theBoundSubjectSelectivity;
        return this;
    }

    /**
     * Every setter for a term, the order or the graphs resets the sort type to NOT_INITIALIZED.
     * Only sortType and sort set it directly, so they must be called after the other setters for
     * the value to survive.
     */
    static final class ScanNodeBuilderImpl extends AbstractPlanNodeBuilder<ScanNode> implements ScanNodeBuilder {
        private QueryTerm mSubject;
        private QueryTerm mPredicate;
        private QueryTerm mObject;
        private QueryTerm mContext;
        private IndexOrder mOrder;
        /**
         * Default used when activeGraph is never called.
         */
        private long[] mNamedGraphs = new long[] {-1};
        /**
         * The term setters do not reset the selectivities; they stay NaN unless set explicitly.
         */
        private double mBoundObjectSelectivity = Double.NaN;
        private double mBoundSubjectSelectivity = Double.NaN;

        public ScanNodeBuilder subject(QueryTerm theVariable) {
            mSortType = SortType.NOT_INITIALIZED;

            mSubject = theVariable;
            return this;
        }

        public ScanNodeBuilder predicate(QueryTerm theVariable) {
            mSortType = SortType.NOT_INITIALIZED;

            mPredicate = theVariable;
            return this;
        }

        public ScanNodeBuilder object(QueryTerm theVariable) {
            mSortType = SortType.NOT_INITIALIZED;

            mObject = theVariable;
            return this;
        }

        public ScanNodeBuilder context(QueryTerm theVariable) {
            mSortType = SortType.NOT_INITIALIZED;

            mContext = theVariable;
            return this;
        }

        @Override
        public ScanNodeBuilder order(IndexOrder theOrder) {
            mSortType = SortType.NOT_INITIALIZED;

            mOrder = theOrder;
            return this;
        }

        /**
         * The varargs array is stored as given, so a caller that passes an existing array shares
         * it with the built node.
         */
        public ScanNodeBuilder activeGraph(long... theNamedGraphs) {
            mSortType = SortType.NOT_INITIALIZED;

            mNamedGraphs = theNamedGraphs;
            return this;
        }

        /**
         * The context is left as it was, so an earlier context call still applies.
         */
        public ScanNodeBuilder bgp(QueryTerm theSubj, QueryTerm thePred, QueryTerm theObj) {
            mSortType = SortType.NOT_INITIALIZED;

            mSubject = theSubj;
            mPredicate = thePred;
            mObject = theObj;
            return this;
        }

        public ScanNodeBuilder bgp(QueryTerm theSubj, QueryTerm thePred, QueryTerm theObj, QueryTerm theCxt) {
            mSortType = SortType.NOT_INITIALIZED;

            mSubject = theSubj;
            mPredicate = thePred;
            mObject = theObj;
            mContext = theCxt;
            return this;
        }

        @Override
        public QueryTerm getContext() {
            return mContext;
        }

        @Override
        public long[] getNamedGraphs() {
            return mNamedGraphs;
        }

        @Override
        public QueryTerm getObject() {
            return mObject;
        }

        @Override
        public IndexOrder getOrder() {
            return mOrder;
        }

        @Override
        public QueryTerm getPredicate() {
            return mPredicate;
        }

        @Override
        public QueryTerm getSubject() {
            return mSubject;
        }


        @Override
        public ScanNodeBuilder cost(double theCost) {
            return (ScanNodeBuilder)super.cost(theCost);
        }

        @Override
        public ScanNodeBuilder cardinality(double theCardinality) {
            return (ScanNodeBuilder)super.cardinality(theCardinality);
        }

        @Override
        public ScanNodeBuilder boundObjectSelectivity(double theSelectivity) {
            mBoundObjectSelectivity = theSelectivity;
            return this;
        }

        @Override
        protected void validate() {
            super.validate();
            // Context and graphs are not checked here. A null context is allowed and is skipped
            // when variables are collected.
            Preconditions.checkState(mOrder != null, "Must specify an order for a scan");
            Preconditions.checkState(mSubject != null, "Must provide a subject for a scan");
            Preconditions.checkState(mPredicate != null, "Must provide a predicate for a scan");
            Preconditions.checkState(mObject != null, "Must provide an object for a scan");
        }

        @Override
        protected ScanNode createNode() {
            // A null sort type is replaced before it reaches the node, so the node never holds
            // null.
            if (mSortType == null) {
                mSortType = SortType.NOT_INITIALIZED;
            }

            ImmutableSet<Integer> aEmptySet = ImmutableSet.of();

            // A position holding a constant keeps the empty set.
            ImmutableSet<Integer> aSubjVars = aEmptySet, aPredVars = aEmptySet, aObjVars = aEmptySet, aContextVars = aEmptySet;

            // ImmutableSet.Builder drops duplicates, so a variable that appears in two positions
            // is listed once in the all and assured sets.
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

            // For a ternary order every field counts as assured. Otherwise only fields returned by
            // mOrder.getFields() do. For example, if those are S and O, a variable object goes
            // into both the all and assured sets, while a variable predicate goes only into the
            // all set.
            Predicate<IndexOrder.Field> aAssuredField = mOrder.isTernary() ? Predicates.<IndexOrder.Field>alwaysTrue() : Predicates.in(Sets.newHashSet(mOrder.getFields()));

            if (mSubject.isVariable()) {
                aSubjVars = ImmutableSet.of(mSubject.getName());
                aAllVars.add(mSubject.getName());
                if (aAssuredField.apply(IndexOrder.Field.S)) {
                    aAssuredVars.add(mSubject.getName());
                }
            }

            if (mPredicate.isVariable()) {
                aPredVars = ImmutableSet.of(mPredicate.getName());
                aAllVars.add(mPredicate.getName());
                if (aAssuredField.apply(IndexOrder.Field.P)) {
                    aAssuredVars.add(mPredicate.getName());
                }
            }

            if (mObject.isVariable()) {
                aObjVars = ImmutableSet.of(mObject.getName());
                aAllVars.add(mObject.getName());
                if (aAssuredField.apply(IndexOrder.Field.O)) {
                    aAssuredVars.add(mObject.getName());
                }
            }

            // The context is optional, unlike the three terms validated above, so it needs a null
            // check.
            if (mContext != null && mContext.isVariable()) {
                aContextVars = ImmutableSet.of(mContext.getName());
                aAllVars.add(mContext.getName());
                if (aAssuredField.apply(IndexOrder.Field.C)) {
                    aAssuredVars.add(mContext.getName());
                }
            }

            return new ScanNodeImpl(mOrder,
                                    mSubject,
                                    mPredicate,
                                    mObject,
                                    mContext,
                                    mNamedGraphs,
                                    mSortType,
                                    mCost,
                                    mCardinality,
                                    mBoundObjectSelectivity,
                                    mBoundSubjectSelectivity,
                                    aSubjVars,
                                    aPredVars,
                                    aObjVars,
                                    aContextVars,
                                    aAssuredVars.build(),
                                    aAllVars.build());
        }

        /**
         * Sets the sort type directly. Any term, order or graph setter called later sets it back
         * to NOT_INITIALIZED.
         */
        @Override
        public ScanNodeBuilder sortType(SortType theSortType) {
            mSortType = theSortType;

            return this;
        }

        /**
         * Derives the sort type from a sort key through SortType.by. The same reset by later
         * setters applies.
         */
        @Override
        public ScanNodeBuilder sort(int theSortKey) {
            mSortType = SortType.by(theSortKey);

            return this;
        }

        @Override
        public ScanNodeBuilder boundSubjectSelectivity(double theSelectivity) {
            mBoundSubjectSelectivity = theSelectivity;
            return this;
        }
    }
}
