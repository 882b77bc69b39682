/*
 * Immutable-shaped plan node for one index scan over a subject/predicate/object/context pattern,
 * plus the builder that makes it. The builder collects the pattern, index order, named-graph
 * restriction, cost figures and selectivities. On build, validate() runs, then createNode()
 * derives from the unbound positions the per-position variable sets, the assured and all-variable
 * sets, and, unless one was set explicitly, the sort type. toBuilder() and copy() return to that
 * state, and the two bound selectivities stay mutable after construction.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;

final class ScanNodeImpl extends AbstractPlanNode implements ScanNode {
	/**
	 * The ordering of the result
	 */
	private final IndexOrder mOrder;
	/**
	 * The named int for the subject
	 */
	private final Variable mSubj;
	/**
	 * The named int for the predicate
	 */
	private final Variable mPred;
	/**
	 * The named int for the object
	 */
	private final Variable mObj;
	/**
	 * The named int for the context
	 */
	private final Variable mContext;
	/**
	 * The named graph restriction
	 */
	private final long[] mNamedGraphs;
	/**
	 * The implied sort of the result
	 */
	private final SortType mSortType;
	/**
	 * The selectivity of the bound object, if any
	 */
	private double mBoundObjectSelectivity = Double.NaN;
	/**
	 * The selectivity of the bound subject, if any
	 */
	private double mBoundSubjectSelectivity = Double.NaN;

	/**
	 * Create a new {@link ScanNodeImpl}; note that {@code theNamedGraphs} cannot be {@code null}!
	 */
	ScanNodeImpl(final IndexOrder theOrder, final Variable theSubj, final Variable thePred, final Variable theObj, final Variable theContext, final long[] theNamedGraphs, final SortType theSortType, final double theCost, final double theCardinality, final double theBoundObjectSelectivity, final double theBoundSubjectSelectivity, final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		// Passing a null named-graph array fails here on the length read. The first super argument
		// is true when more than one graph is listed or when ID.isWildcard accepts the array.
		super(theNamedGraphs.length > 1 || ID.isWildcard(theNamedGraphs), theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		mOrder = theOrder;
		mNamedGraphs = theNamedGraphs;
		mSortType = theSortType;
		// Cost and cardinality were already handed to super, and are assigned again here.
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
		// The named-graph array is copied so the new node does not share the source's array, while
		// variables and order are shared by reference.
		mNamedGraphs = theNode.mNamedGraphs != null ? ArrayUtil.copyOf(theNode.mNamedGraphs) : null;
		mSortType = theNode.mSortType;
		mBoundObjectSelectivity = theNode.mBoundObjectSelectivity;
		mBoundSubjectSelectivity = theNode.mBoundSubjectSelectivity;
	}

	public final PlanNodeType getType() {
		return PlanNodeType.Scan;
	}

	@Override
	public final ScanNodeBuilder toBuilder() {
		// sortType(...) must come after order, subject, predicate, object, context and
		// activeGraph, because each of those builder setters resets the sort type to null and
		// would discard the one copied here.
		return new ScanNodeBuilderImpl()
			.order(getOrder())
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

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	public final SortType getSortType() {
		return mSortType;
	}

	public final ScanNodeImpl copy() {
		return new ScanNodeImpl(this);
	}

	@Override
	public String toString() {
		return "Scan[" + getCardinality() + "](" + mOrder + "[" + mSortType + "]" + ", " + mSubj + ", " + mPred + ", " + mObj + ", " + mContext + ", " + "NGs=" + Arrays.toString(mNamedGraphs) + ")";
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof ScanNodeImpl;
	}

	@Override
	public int hashCode() {
		// Only the order is added to the superclass hash; equals compares more fields, so equal
		// nodes still hash alike.
		return super.hashCode() + (mOrder != null ? mOrder.hashCode() : 0);
	}

	public final long[] getNamedGraphs() {
		return mNamedGraphs;
	}

	@Override
	public boolean equals(final Object theObj) {
		// Sort type and the two bound selectivities are not compared, so nodes differing only in
		// those are equal.
		return theObj == this ||
			(theObj instanceof ScanNodeImpl &&
				super.equals(theObj) &&
				Objects.equal(mOrder, ((ScanNodeImpl) theObj).mOrder) &&
				Objects.equal(mSubj, ((ScanNodeImpl) theObj).mSubj) &&
				Objects.equal(mPred, ((ScanNodeImpl) theObj).mPred) &&
				Objects.equal(mObj, ((ScanNodeImpl) theObj).mObj) &&
				Objects.equal(mContext, ((ScanNodeImpl) theObj).mContext) &&
				Arrays.equals(mNamedGraphs, ((ScanNodeImpl) theObj).mNamedGraphs));
	}

	public final Variable getSubject() {
		return mSubj;
	}

	public final Variable getPredicate() {
		return mPred;
	}

	public final Variable getObject() {
		return mObj;
	}

	public final Variable getContext() {
		return mContext;
	}

	public final IndexOrder getOrder() {
		return mOrder;
	}

	/**
	 * These delegate to the index order, which validate() guarantees is non-null for built nodes.
	 */
	public final boolean isTripleScan() {
		return mOrder.isTernary();
	}

	public final boolean isBinaryScan() {
		return mOrder.isBinary();
	}

	public final boolean isUnaryScan() {
		return mOrder.isUnary();
	}

	public final boolean isContextScan() {
		return mOrder.isContext();
	}

	@Override
	public double getBoundObjectSelectivity() {
		return mBoundObjectSelectivity;
	}

	@Override
	public ScanNode setBoundObjectSelectivity(final double theBoundObjectSelectivity) {
		mBoundObjectSelectivity = theBoundObjectSelectivity;
		return this;
	}

	@Override
	public double getBoundSubjectSelectivity() {
		return mBoundSubjectSelectivity;
	}

	@Override
	public ScanNode setBoundSubjectSelectivity(final double theBoundSubjectSelectivity) {
		mBoundSubjectSelectivity = theBoundSubjectSelectivity;
		return this;
	}

	/**
	 * Builder to assist in the building of a {@code ScanNode}
	 */
	static final class ScanNodeBuilderImpl extends AbstractPlanNodeBuilder<ScanNode> implements ScanNodeBuilder {
		/**
		 * The named int for the subject
		 */
		private Variable mSubject;
		/**
		 * The named int for the predicate
		 */
		private Variable mPredicate;
		/**
		 * The named int for the object
		 */
		private Variable mObject;
		/**
		 * The named int for the context
		 */
		private Variable mContext;
		/**
		 * The ordering of the result
		 */
		private IndexOrder mOrder;
		/**
		 * The named graph restrictions
		 */
		private long[] mNamedGraphs = {DrasatorConfiguration.get().QUERY_ALL_CONTEXTS ? -2L : -1L};
		/**
		 * The selectivity, if any, of the bound object
		 */
		private double mBoundObjectSelectivity = Double.NaN;
		/**
		 * The selectivity, if any, of the bound subject
		 */
		private double mBoundSubjectSelectivity = Double.NaN;

		@Override
		public ScanNodeBuilder subject(final Variable theVariable) {
			mSortType = null;
			mSubject = theVariable;
			return this;
		}

		@Override
		public ScanNodeBuilder predicate(final Variable theVariable) {
			mSortType = null;
			mPredicate = theVariable;
			return this;
		}

		@Override
		public ScanNodeBuilder object(final Variable theVariable) {
			mSortType = null;
			mObject = theVariable;
			return this;
		}

		@Override
		public ScanNodeBuilder context(final Variable theVariable) {
			mSortType = null;
			mContext = theVariable;
			return this;
		}

		@Override
		public ScanNodeBuilder order(final IndexOrder theOrder) {
			mSortType = null;
			mOrder = theOrder;
			return this;
		}

		@Override
		public ScanNodeBuilder activeGraph(final long... theNamedGraphs) {
			mSortType = null;
			// The given array is stored as is, without copying.
			mNamedGraphs = theNamedGraphs;
			return this;
		}

		@Override
		public ScanNodeBuilder bgp(final Variable theSubj, final Variable thePred, final Variable theObj) {
			mSortType = null;
			mSubject = theSubj;
			mPredicate = thePred;
			mObject = theObj;
			return this;
		}

		@Override
		public ScanNodeBuilder bgp(final Variable theSubj, final Variable thePred, final Variable theObj, final Variable theCxt) {
			mSortType = null;
			mSubject = theSubj;
			mPredicate = thePred;
			mObject = theObj;
			mContext = theCxt;
			return this;
		}

		@Override
		public Variable getContext() {
			return mContext;
		}

		@Override
		public long[] getNamedGraphs() {
			return mNamedGraphs;
		}

		@Override
		public Variable getObject() {
			return mObject;
		}

		@Override
		public IndexOrder getOrder() {
			return mOrder;
		}

		@Override
		public Variable getPredicate() {
			return mPredicate;
		}

		@Override
		public Variable getSubject() {
			return mSubject;
		}

		@Override
		public ScanNodeBuilder cost(final double theCost) {
			return (ScanNodeBuilder) super.cost(theCost);
		}

		@Override
		public ScanNodeBuilder cardinality(final double theCardinality) {
			return (ScanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public ScanNodeBuilder boundObjectSelectivity(final double theSelectivity) {
			mBoundObjectSelectivity = theSelectivity;
			return this;
		}

		@Override
		protected void validate() {
			super.validate();
			// Context is deliberately not required; createNode() treats a null context as no
			// context variable.
			Preconditions.checkState(mOrder != null, "Must specify an order for a scan");
			Preconditions.checkState(mSubject != null, "Must provide a subject for a scan");
			Preconditions.checkState(mPredicate != null, "Must provide a predicate for a scan");
			Preconditions.checkState(mObject != null, "Must provide an object for a scan");
		}

		@Override
		protected ScanNode createNode() {
			// Sort keys are the names of the unbound variables in the order's field sequence, with
			// bound positions skipped. For example, fields P,O with unbound predicate 3 and
			// unbound object 5 give keys {3,5}, while a bound predicate leaves only {5}. A name
			// seen twice is kept once by the set.
			if (mSortType == null) {
				ImmutableSet.Builder<Integer> aSortKeys = ImmutableSet.builder();
				for (IndexOrder.Field aField : mOrder.getFields()) {
					switch (aField) {
						case S:
							if (!getSubject().hasValue()) {
								aSortKeys.add(getSubject().getName());
							}
							break;
						case P:
							if (!getPredicate().hasValue()) {
								aSortKeys.add(getPredicate().getName());
							}
							break;
						case O:
							if (!getObject().hasValue()) {
								aSortKeys.add(getObject().getName());
							}
							break;
						// The context may be null here, unlike the other three positions that
						// validate() checked.
						case C:
							Variable aContext = getContext();
							if (aContext != null && !aContext.hasValue()) {
								aSortKeys.add(aContext.getName());
							}
					}
				}

				mSortType = SortType.by(aSortKeys.build());
			}

			ImmutableSet<Integer> aEmptySet = ImmutableSet.of();

			ImmutableSet<Integer> aSubjVars = aEmptySet;
			ImmutableSet<Integer> aPredVars = aEmptySet;
			ImmutableSet<Integer> aObjVars = aEmptySet;
			ImmutableSet<Integer> aContextVars = aEmptySet;

			ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

			// With a ternary order every unbound position counts as assured; otherwise only
			// positions whose field is in the order qualify. For example, a binary order over S,P
			// with an unbound object puts the object in all-vars but not in assured-vars.
			Predicate<IndexOrder.Field> aAssuredField = mOrder.isTernary() ? Predicates.alwaysTrue() : Predicates.in(Sets.newHashSet(mOrder.getFields()));

			// Each position contributes its variable name only when the variable has no value. A
			// bound position keeps the shared empty set.
			if (!mSubject.hasValue()) {
				aSubjVars = ImmutableSet.of(mSubject.getName());

				aAllVars.add(mSubject.getName());
				if (aAssuredField.apply(IndexOrder.Field.S)) {
					aAssuredVars.add(mSubject.getName());
				}
			}

			if (!mPredicate.hasValue()) {
				aPredVars = ImmutableSet.of(mPredicate.getName());

				aAllVars.add(mPredicate.getName());
				if (aAssuredField.apply(IndexOrder.Field.P)) {
					aAssuredVars.add(mPredicate.getName());
				}
			}

			if (!mObject.hasValue()) {
				aObjVars = ImmutableSet.of(mObject.getName());

				aAllVars.add(mObject.getName());
				if (aAssuredField.apply(IndexOrder.Field.O)) {
					aAssuredVars.add(mObject.getName());
				}
			}

			// The context check adds a null guard because the context is optional.
			if (mContext != null && !mContext.hasValue()) {
				aContextVars = ImmutableSet.of(mContext.getName());

				aAllVars.add(mContext.getName());
				if (aAssuredField.apply(IndexOrder.Field.C)) {
					aAssuredVars.add(mContext.getName());
				}
			}

			return new ScanNodeImpl(mOrder, mSubject, mPredicate, mObject, mContext, mNamedGraphs, mSortType, mCost, mCardinality, mBoundObjectSelectivity, mBoundSubjectSelectivity, aSubjVars, aPredVars, aObjVars, aContextVars, aAssuredVars.build(), aAllVars.build());
		}

		@Override
		public ScanNodeBuilder sortType(final SortType theSortType) {
			// Sets the sort type explicitly; a later pattern, order or graph setter clears it
			// again.
			mSortType = theSortType;
			return this;
		}

		@Override
		public ScanNodeBuilder sort(final int theSortKey) {
			mSortType = SortType.by(theSortKey);
			return this;
		}

		@Override
		public ScanNodeBuilder boundSubjectSelectivity(final double theSelectivity) {
			mBoundSubjectSelectivity = theSelectivity;
			return this;
		}
	}
}
