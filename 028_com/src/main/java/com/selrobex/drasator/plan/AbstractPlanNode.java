/*
 * Holds the state shared by every plan node: an estimated cost and cardinality, which can be
 * changed after construction, and fixed sets of variable ids split into subject, predicate,
 * object, context, assured and all. Base equality and hashing look only at the node type, gated by
 * canEquals, and subclasses add their own fields on top. Nodes are made through the full
 * constructor, the copy constructor, or the variant that wraps a raw double cardinality.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableSet;

public abstract class AbstractPlanNode implements PlanNode {

	/**
	 * Infinite until a cost is given, so a node without a cost never looks cheaper than a priced
	 * one.
	 */
	protected double mCost = Double.POSITIVE_INFINITY;

	protected Cardinality mCardinality = Cardinality.UNKNOWN;

	private final ImmutableSet<Integer> mSubjVars;

	private final ImmutableSet<Integer> mPredVars;

	private final ImmutableSet<Integer> mObjVars;

	/**
	 * Variable ids in the context position; getContextVars returns them.
	 */
	private final ImmutableSet<Integer> mCtx;

	private final ImmutableSet<Integer> mAllVars;

	private final ImmutableSet<Integer> mAssuredVars;

	/**
	 * Copies every field by reference; the sets are immutable, so sharing them is enough.
	 */
	protected AbstractPlanNode(AbstractPlanNode theNode) {
		this.mCost = theNode.mCost;
		this.mCardinality = theNode.mCardinality;
		this.mSubjVars = theNode.mSubjVars;
		this.mPredVars = theNode.mPredVars;
		this.mObjVars = theNode.mObjVars;
		this.mCtx = theNode.mCtx;
		this.mAllVars = theNode.mAllVars;
		this.mAssuredVars = theNode.mAssuredVars;
	}

	protected AbstractPlanNode(double theCost,
	                           double theCardinality,
	                           ImmutableSet<Integer> theSubjVars,
	                           ImmutableSet<Integer> thePredVars,
	                           ImmutableSet<Integer> theObjVars,
	                           ImmutableSet<Integer> theContextVars,
	                           ImmutableSet<Integer> theAssuredVars,
	                           ImmutableSet<Integer> theAllVars) {
		// Wraps the raw number with Cardinality.of and hands it to the constructor that takes a
		// Cardinality.
		this(theCost, Cardinality.of(theCardinality), theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	protected AbstractPlanNode(double theCost,
	                           Cardinality theCardinality,
	                           ImmutableSet<Integer> theSubjVars,
	                           ImmutableSet<Integer> thePredVars,
	                           ImmutableSet<Integer> theObjVars,
	                           ImmutableSet<Integer> theContextVars,
	                           ImmutableSet<Integer> theAssuredVars,
	                           ImmutableSet<Integer> theAllVars) {
		mCost = theCost;
		mCardinality = theCardinality;

		mSubjVars = theSubjVars;
		mPredVars = thePredVars;
		mObjVars = theObjVars;
		mCtx = theContextVars;
		mAllVars = theAllVars;
		mAssuredVars = theAssuredVars;
	}

	@Override
	public int hashCode() {
		// Uses the type only, so equal nodes, which must share a type, hash alike; subclasses add
		// their own parts.
		return getType().hashCode();
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof AbstractPlanNode) {
			AbstractPlanNode aNode = (AbstractPlanNode) theObj;

			// Two nodes are equal here when the other accepts this one through canEquals and both
			// report the same type; no other field is compared at this level.
			return aNode.canEquals(this) &&
			       getType() == aNode.getType();
		}

		return false;
	}

	@Override
	public ImmutableSet<Integer> getAssuredVars() {
		return mAssuredVars;
	}

	@Override
	public String toString() {
		return getType().name();
	}

	@Override
	public SortType getSortType() {
		// Every node is unsorted unless a subclass overrides this.
		return SortType.UNSORTED;
	}

	@Override
	public ImmutableSet<Integer> getAllVars() {
		return mAllVars;
	}

	/**
	 * Returns whether the given object is another instance of this node.
	 *
	 * @param theObj the other object
	 *
	 * @return Whether they can equal each other, based solely on the actual type (i.e., class)
	 */
	protected abstract boolean canEquals(Object theObj);

	@Override
	public Cardinality getCardinality() {
		return mCardinality;
	}

	@Override
	public PlanNode setCardinality(Cardinality theCardinality) {
		// Changes this node in place and returns it, so any holder of the node sees the new value.
		mCardinality = theCardinality;
		return this;
	}

	@Override
	public double getCost() {
		return mCost;
	}

	@Override
	public PlanNode setCost(double theCost) {
		mCost = theCost;

		// A negative cost is taken as overflow-like and set to the largest finite double:
		// setCost(-1) stores Double.MAX_VALUE. NaN fails the test and is kept.
		if (mCost < 0) {
			mCost = Double.MAX_VALUE;
		}
		return this;
	}

	@Override
	public final ImmutableSet<Integer> getSubjectVars() {
		return mSubjVars;
	}

	@Override
	public final ImmutableSet<Integer> getObjectVars() {
		return mObjVars;
	}

	@Override
	public final ImmutableSet<Integer> getPredicateVars() {
		return mPredVars;
	}

	@Override
	public final ImmutableSet<Integer> getContextVars() {
		return mCtx;
	}
}
