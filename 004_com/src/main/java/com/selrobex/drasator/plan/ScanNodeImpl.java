/*
 * Implements a leaf scan over subject, predicate, object and optional context terms, read through
 * a chosen index order with a sort type and an optional per-order cost table. The builder collects
 * the terms and sort settings. Setting any term clears the sort, cost and cardinality state that
 * depends on it, so those must be set after the terms. createNode then derives the positional,
 * assured and overall variable sets. getCost resolves lazily: first the table entry for the node's
 * own order, then an entry for an order with the same arity and context position, and otherwise a
 * naive estimate that is written back into the table. toBuilder replays a node's state so it can
 * be modified and rebuilt.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * An implementation of the Scan node
 */
final class ScanNodeImpl extends AbstractPlanNode implements ScanNode {

    private final IndexOrder mOrder;

	private final QueryTerm mSubj;

    private final QueryTerm mPred;

    private final QueryTerm mObj;

    private final QueryTerm mContext;

	/**
	 * The sort type of this scan node
	 */
	private final SortType mSortType;

	private final QueryDataset.Scope mScope;

	/**
	 * Maps a sort key to the index order that yields it; the builder uses it to switch orders when
	 * sorting by a key.
	 */
	private final IntObjectMap<IndexOrder> mSortToOrders;
	/**
	 * An associated cost of the scan per index, this map is null if it is unknown
	 */
	private EnumMap<IndexOrder, Double> mOrderToCost;

	/**
	 * The selectivity of the object term assuming something is bound to it; NaN if unknown.
	 */
	private double mBoundObjectSelectivity = Double.NaN;

	private double mBoundSubjectSelectivity = Double.NaN;

    private ScanNodeImpl(final IndexOrder theOrder,
                         final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject,
                         final QueryTerm theContext, final QueryDataset.Scope theScope, final SortType theSortType,
                         IntObjectMap<IndexOrder> theSortToOrders, EnumMap<IndexOrder, Double> theOrderToCost,
                         final Cardinality theCardinality,
                         final double theBoundObjectSelectivity,
                         final double theBoundSubjectSelectivity,
                         final boolean theDuplicates,
                         final ImmutableSet<Integer> theSubjVars,
                         final ImmutableSet<Integer> thePredVars,
                         final ImmutableSet<Integer> theObjVars,
                         final ImmutableSet<Integer> theContextVars,
                         final ImmutableSet<Integer> theAssuredVars,
                         final ImmutableSet<Integer> theAllVars){
		// The base cost is infinity because getCost is overridden and never reads it; the real
		// cost comes from the cost table or the naive estimate.
		super(theDuplicates, Double.POSITIVE_INFINITY, theCardinality,
		      theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

		// The sorting
		mSortToOrders = theSortToOrders;
		mOrderToCost = theOrderToCost;

        mOrder = theOrder;
		mSortType = theSortType;

        // There is no basic cost!
		mCost = Double.POSITIVE_INFINITY;
		// finally, the cardinality
		mCardinality = theCardinality;
		// Last, the selectivity numbers
		mBoundObjectSelectivity = theBoundObjectSelectivity;
		mBoundSubjectSelectivity = theBoundSubjectSelectivity;
		mSubj = theSubject;
		mPred = thePredicate;
		mObj = theObject;
		mContext = theContext;
		mScope = theScope;
	}

    /**
     * Terms pass through Copyables.copy, but the sort map and the cost table are assigned by
     * reference. A setCost or cached getCost on the copy therefore writes into the same EnumMap as
     * the original whenever that map exists.
     */
    private ScanNodeImpl(final ScanNodeImpl theImpl){
        super(theImpl);

        mOrder = theImpl.mOrder;
        mSortToOrders = theImpl.mSortToOrders;
        mOrderToCost = theImpl.mOrderToCost;
        mSubj = Copyables.copy(theImpl.mSubj);
        mPred =Copyables.copy(theImpl.mPred);
        mObj = Copyables.copy(theImpl.mObj);
        mContext = Copyables.copy(theImpl.mContext);
        mScope = theImpl.mScope;
        mSortType = theImpl.mSortType;
        mBoundObjectSelectivity = theImpl.mBoundObjectSelectivity;
        mBoundSubjectSelectivity = theImpl.mBoundSubjectSelectivity;
    }
	
	public final PlanNodeType getType() {
		return PlanNodeType.Scan;
	}
	
	@Override
	public final ScanNodeBuilder toBuilder() {
		// Order matters here. subject, predicate, object and context each call reset, which clears
		// sort type, sort map, cost table and cardinality, so those are set only after the terms.
		// sortType runs while the sort map is still null, so a fixed sort type only records its
		// key and leaves the order set above unchanged.
		return new ScanNodeBuilderImpl()
                .order(getOrder())
				.subject(Copyables.copy(getSubject()))
				.predicate(Copyables.copy(getPredicate()))
				.object(Copyables.copy(getObject()))
                .context(Copyables.copy(getContext()))
				.scope(mScope)
				.duplicates(this.hasDuplicates())
				.sortType(getSortType())
				.sortTypes(mSortToOrders)
				.orderToCost(mOrderToCost)
				.boundObjectSelectivity(this.getBoundObjectSelectivity())
				.boundSubjectSelectivity(this.getBoundSubjectSelectivity())
				.cardinality(this.getCardinality());
	}
	
	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public final SortType getSortType() {
		return mSortType;  
	}

    @Override
    public final ScanNodeImpl copy(){
        return new ScanNodeImpl(this);
    }

	@Override
	public String toString() {
		StringBuilder aSB = new StringBuilder(64);
		aSB.append("Scan[").append(getCardinality()).append("](").append(mOrder).append("[").append(mSortType).append("], ");
		aSB.append(mSubj).append(", ").append(mPred).append(", ").append(mObj).append(", ").append(mContext);
		aSB.append(", scope=").append(getScope()).append(")");
		return aSB.toString();
	}

    protected boolean canEquals(Object theObj) {
        return theObj instanceof ScanNodeImpl;
    }

    @Override
    public int hashCode() {
        // The base hash and the four terms are combined in a fixed order; a null term, usually the
        // context, counts as 0.
        return Hashing.combineOrdered(Arrays.asList(HashCode.fromInt(super.hashCode()),
                hash(mSubj),
                hash(mPred),
                hash(mObj),
                hash(mContext)))
                .asInt();
    }

    private HashCode hash(Object obj){
        return obj == null ? HashCode.fromInt(0) : HashCode.fromInt(obj.hashCode());
    }

    @Override
    public boolean equals(Object theObj) {
        // Only ScanNodeImpl instances can match. Beyond base-node equality, just the four terms
        // are compared here.
        return theObj == this ||
               (theObj instanceof ScanNodeImpl && super.equals(theObj) &&
                Objects.equal(mSubj, ((ScanNodeImpl) theObj).mSubj) &&
                Objects.equal(mPred, ((ScanNodeImpl) theObj).mPred) &&
                Objects.equal(mObj, ((ScanNodeImpl) theObj).mObj) &&
                Objects.equal(mContext, ((ScanNodeImpl) theObj).mContext));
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

	@Override
	public ScanNode setBoundObjectSelectivity(double theSelectivity) {
		mBoundObjectSelectivity = theSelectivity;
		return this;
	}

	@Override
	public double getBoundSubjectSelectivity() {
		return mBoundSubjectSelectivity;
	}

	@Override
	public ScanNode setBoundSubjectSelectivity(double theSelectivity) {
		mBoundSubjectSelectivity = theSelectivity;
		return this;
	}
	
	@Override
	public QueryDataset.Scope getScope(){
		// Without an explicit scope, one is derived from the context term each time this is
		// called.
		return mScope == null ? QueryDataset.Scope.of(mContext) : mScope;
	}

	@Override
	public double getCost() {

		// With no cost table, the naive estimate is recomputed on every call and nothing is
		// cached.
		if(mOrderToCost == null){
			return Costs.getNaiveScanCost(this);
		}

		// see if we have the cost already
		Double aCost = mOrderToCost.get(mOrder);

		if(aCost != null){
			return aCost;
		}
		// the given index does not exist
		// so we see if we have another index which has the same arity and
		// context positioning, and we just use it.
		for (Map.Entry<IndexOrder, Double> aEntry : mOrderToCost.entrySet()) {
			IndexOrder aOrder = aEntry.getKey();
			if(aOrder.isContextFirst() == mOrder.isContextFirst() && aOrder.getArity() == mOrder.getArity()){
				return aEntry.getValue(); // we return the other matching cost
			}
		}

		// no alternative available, we take the naive calculation of the cost
		aCost = Costs.getNaiveScanCost(this);
		// and we update the cost table
		mOrderToCost.put(mOrder, aCost);
		return aCost;
	}

	@Override
	public PlanNode setCost(double theCost) {
		if (mOrderToCost == null) {
			mOrderToCost = new EnumMap<>(IndexOrder.class);
		}
		// The cost is recorded only for the current order; entries for other orders stay as they
		// were.
		mOrderToCost.put(mOrder, theCost);
		return this;
	}

	@Override
	public IntObjectMap<IndexOrder> getSortTypes() {
		return mSortToOrders;
	}

    final static class ScanNodeBuilderImpl extends AbstractPlanNodeBuilder<ScanNode> implements ScanNodeBuilder {

        private QueryTerm mSubject;

		private QueryTerm mPredicate;

		private QueryTerm mObject;

		private QueryTerm mContext;

        /**
         * Defaults to SPO when order() is never called.
         */
        private IndexOrder mOrder = IndexOrder.SPO;

		private boolean mDuplicates = false;

		/**
		 * The mapping of sort key to available sortOrders.
		 */
		private IntObjectMap<IndexOrder> mSortToOrders;

		/**
		 * The mapping of the costs for each index order
		 */
		private EnumMap<IndexOrder, Double> mOrderToCost;

		private QueryDataset.Scope mScope;

		private double mBoundObjectSelectivity = Double.NaN;
		private double mBoundSubjectSelectivity = Double.NaN;

		@Override
		public ScanNodeBuilderImpl sortTypes(IntObjectMap<IndexOrder> theSortToOrdersMap) {
			mSortToOrders = theSortToOrdersMap;
			return this;
		}

		/**
		 * Clears everything that depends on the terms. Callers must set sort types, costs and
		 * cardinality after the last term setter, or those settings are lost.
		 */
		private void reset() {
			mSortType = SortType.NOT_INITIALIZED;
			mCardinality = Cardinality.UNKNOWN;
			mCost = Double.POSITIVE_INFINITY;
			mSortToOrders = null;
			mOrderToCost = null;
		}

		public ScanNodeBuilderImpl subject(QueryTerm theVariable) {
			reset();
			mSubject = theVariable;
			return this;
		}
		
		public ScanNodeBuilderImpl predicate(QueryTerm theVariable) {
			reset();
			mPredicate = theVariable;
			return this;
		}
		
		public ScanNodeBuilderImpl object(QueryTerm theVariable) {
			reset();
			mObject = theVariable;
			return this;
		}
		

		@Override
		public ScanNodeBuilderImpl context(QueryTerm theVariable) {
			reset();
			mContext = theVariable;
			return this;
		}

        public ScanNodeBuilderImpl order(IndexOrder theOrder) {
            // Only the sort type is cleared. The cost table is kept, and since it is keyed by
            // order, getCost will look up the new order's entry.
            mSortType = SortType.NOT_INITIALIZED; // no info on the sort order, for now at least
            mOrder = theOrder;
            return this;
        }

		private ScanNodeBuilderImpl orderToCost(EnumMap<IndexOrder, Double> theOrderToCost){
			mOrderToCost = theOrderToCost;
			return this;
		}


		@Override
		public ScanNodeBuilderImpl duplicates(boolean theDup) {
			mDuplicates = theDup;
			return this;
		}

        public ScanNodeBuilderImpl bgp(QueryTerm theSubj, QueryTerm thePred,
									   QueryTerm theObj) {
			reset();
			mSubject = theSubj;
			mPredicate = thePred;
			mObject = theObj;
			return this;
		}

        public ScanNodeBuilderImpl bgp(QueryTerm theSubj, QueryTerm thePred,
									   QueryTerm theObj, QueryTerm theCxt) {
			reset();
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
		public ScanNodeBuilderImpl cost(double theCost) {
			if (mOrderToCost == null) {
				mOrderToCost = new EnumMap<>(IndexOrder.class);
			}
			// Stored under whichever order is current, so call order() before cost(); otherwise
			// the cost is filed under the previous order, SPO by default.
			mOrderToCost.put(mOrder, theCost);
			return this;
		}

		@Override
		public ScanNodeBuilderImpl cardinality(Cardinality theCardinality) {
			return (ScanNodeBuilderImpl) super.cardinality(theCardinality);
		}

		@Override
		public ScanNodeBuilderImpl boundObjectSelectivity(double theSelectivity) {
			mBoundObjectSelectivity = theSelectivity;
			return this;
		}

		@Override
		public ScanNodeBuilderImpl sortType(SortType theSortType) {
			// A fixed sort type is reduced to its single key and routed through sort; any other
			// value, including null, is stored as given.
			if (theSortType != null && theSortType.isFixed()) {
				return sort(theSortType.getSingleSortKey());
			}
			else {
				mSortType = theSortType;
				return this;
			}
		}

		@Override
		public ScanNodeBuilderImpl sort(int theSortType) {
			// With a sort map, the key picks the order. Example: if key 3 maps to some order,
			// mOrder switches to it and the sort type becomes by(3); if key 3 is absent, the sort
			// type becomes UNSORTED and the order is left alone. Without a map, the order is
			// untouched and only the sort type is recorded.
			if (mSortToOrders != null) {
				IndexOrder aOrder = mSortToOrders.get(theSortType);
				if (aOrder == null) {
					mSortType = SortType.UNSORTED;
					return this;
				}
				else {
					mOrder = aOrder;
				}
			}
			mSortType = SortType.by(theSortType);
			return this;
		}
		
		@Override
		public ScanNodeBuilderImpl boundSubjectSelectivity(double theSelectivity) {
			mBoundSubjectSelectivity = theSelectivity;
			return this;
		}

		@Override
		public QueryDataset.Scope getScope() {
			return mScope == null ? QueryDataset.Scope.of(mContext) : mScope;
		}

		@Override
		public ScanNodeBuilderImpl scope(QueryDataset.Scope theScope) {
			mScope = theScope;
			return this;
		}

		@Override
		protected void validate() {
			super.validate();
            // The context may stay null; it is the only term not required.
            Preconditions.checkState(mOrder != null, "Must specify an order for a scan");
			Preconditions.checkState(mSubject != null, "Must provide a subject for a scan");
			Preconditions.checkState(mPredicate != null, "Must provide a predicate for a scan");
			Preconditions.checkState(mObject != null, "Must provide an object for a scan");
		}
		
		@Override
		protected ScanNode createNode() {

			// A null sort type, possible through sortType(null), is normalised here.
			if (mSortType == null) { // i.e. we don't rely on the builder to set the sort type at all
				mSortType = SortType.NOT_INITIALIZED;
			}

			// figure out the variables
			ImmutableSet<Integer> aEmptySet = ImmutableSet.of();
			ImmutableSet<Integer> aSubjVars = aEmptySet, aPredVars = aEmptySet, aObjVars = aEmptySet, aContextVars = aEmptySet;
			ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

			// A ternary order assures every field; otherwise only the fields the order lists count
			// as assured. Example: if the order lists only S and P, a variable object is added to
			// all vars but not to assured vars.
			Predicate<IndexOrder.Field> aAssuredField = mOrder.isTernary() ? f -> true : Sets.immutableEnumSet(Arrays.asList(mOrder.getFields()))::contains;

			// Constants add nothing; a variable adds its name to its positional set and to all
			// vars. A variable repeated in two positions appears once in all vars because the set
			// builder drops duplicates.
			if(mSubject.isVariable()){
				aSubjVars = ImmutableSet.of(mSubject.getName());
				aAllVars.add(mSubject.getName());
				if(aAssuredField.test(IndexOrder.Field.S)) {
					aAssuredVars.add(mSubject.getName());
				}
			}

			if(mPredicate.isVariable()){
				aPredVars = ImmutableSet.of(mPredicate.getName());
				aAllVars.add(mPredicate.getName());
				if (aAssuredField.test(IndexOrder.Field.P)) {
					aAssuredVars.add(mPredicate.getName());
				}
			}

			if(mObject.isVariable()){
				aObjVars = ImmutableSet.of(mObject.getName());
				aAllVars.add(mObject.getName());
				if (aAssuredField.test(IndexOrder.Field.O)) {
					aAssuredVars.add(mObject.getName());
				}
			}

			if(mContext != null && mContext.isVariable()){
				aContextVars = ImmutableSet.of(mContext.getName());
				aAllVars.add(mContext.getName());

				if (aAssuredField.test(IndexOrder.Field.C)) {
					aAssuredVars.add(mContext.getName());
				}
			}

			// Cost reaches the node only through the cost table, since the node's constructor
			// ignores the builder's plain cost field.
			return new ScanNodeImpl(mOrder, mSubject, mPredicate, mObject, mContext, mScope, mSortType,
									mSortToOrders, mOrderToCost, mCardinality,
									mBoundObjectSelectivity, mBoundSubjectSelectivity, mDuplicates, aSubjVars, aPredVars,
									aObjVars, aContextVars, aAssuredVars.build(), aAllVars.build());
		}
	}
}
