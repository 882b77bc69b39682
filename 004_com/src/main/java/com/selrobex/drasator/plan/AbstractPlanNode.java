/*
 * Holds the state every plan node shares: cost, estimated cardinality, whether output may repeat
 * rows, and the variable ids in subject, predicate, object and context positions, plus the assured
 * and all-variable sets. The variable sets and duplicate flag are fixed at construction, while
 * cost and cardinality can be reset through chained setters. Equality and hashing here go only by
 * node type, with canEquals letting subclasses refuse a match.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableSet;

public abstract class AbstractPlanNode implements PlanNode {

    protected double mCost = Double.POSITIVE_INFINITY;

    protected Cardinality mCardinality = Cardinality.UNKNOWN;

    private final ImmutableSet<Integer> mSubjVars;

    private final ImmutableSet<Integer> mPredVars;

    private final ImmutableSet<Integer> mObjVars;

    private final ImmutableSet<Integer> mCtx;

    private final ImmutableSet<Integer> mAllVars;

    private final ImmutableSet<Integer> mAssuredVars;

    private final boolean mDuplicates;

    /**
     * Copies every field, sharing the same immutable variable sets with the source node.
     */
    protected AbstractPlanNode(AbstractPlanNode theNode) {
        mDuplicates = theNode.mDuplicates;
        mCost = theNode.mCost;
        mCardinality = theNode.mCardinality;
        mSubjVars = theNode.mSubjVars;
        mPredVars = theNode.mPredVars;
        mObjVars = theNode.mObjVars;
        mCtx = theNode.mCtx;
        mAllVars = theNode.mAllVars;
        mAssuredVars = theNode.mAssuredVars;
    }

    /**
     * Convenience form taking a raw number, wrapped through Cardinality.of before the main
     * constructor runs.
     */
    protected AbstractPlanNode(final boolean theDuplicates,
                               final double theCost,
                               final double theCardinality,
                               final ImmutableSet<Integer> theSubjVars,
                               final ImmutableSet<Integer> thePredVars,
                               final ImmutableSet<Integer> theObjVars,
                               final ImmutableSet<Integer> theContextVars,
                               final ImmutableSet<Integer> theAssuredVars,
                               final ImmutableSet<Integer> theAllVars) {
        this(theDuplicates, theCost, Cardinality.of(theCardinality), theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
    }

    protected AbstractPlanNode(final boolean theDuplicates,
                               final double theCost,
                               final Cardinality theCardinality,
                               final ImmutableSet<Integer> theSubjVars,
                               final ImmutableSet<Integer> thePredVars,
                               final ImmutableSet<Integer> theObjVars,
                               final ImmutableSet<Integer> theContextVars,
                               final ImmutableSet<Integer> theAssuredVars,
                               final ImmutableSet<Integer> theAllVars) {
        mDuplicates = theDuplicates;
        mCost = theCost;
        mCardinality = theCardinality;
        mSubjVars = theSubjVars;
        mPredVars = thePredVars;
        mObjVars = theObjVars;
        mCtx = theContextVars;
        mAllVars = theAllVars;
        mAssuredVars = theAssuredVars;
    }

    /**
     * Hashes only the node type, so any two nodes equal by this class's equals hash alike.
     */
    public int hashCode() {
        return getType().hashCode();
    }

    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }

        if (theObj == this) {
            return true;
        }

        if (theObj instanceof AbstractPlanNode) {
            AbstractPlanNode aNode = (AbstractPlanNode) theObj;

            // Asks the other node's canEquals about this one, then compares types; cost,
            // cardinality and variable sets play no part.
            return aNode.canEquals(this) && getType() == aNode.getType();
        }
        else {
            return false;
        }
    }

    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        return mAssuredVars;
    }

    public String toString() {
        return getType().name();
    }

    /**
     * @return the SortType of the node
     */
    public SortType getSortType() {
        return SortType.UNSORTED;
    }

    public final boolean hasDuplicates() {
        return mDuplicates;
    }

    public ImmutableSet<Integer> getAllVars() {
        return mAllVars;
    }

    /**
     * Hook that equals calls on the other object, letting a subclass reject nodes of classes it
     * does not accept.
     */
    protected abstract boolean canEquals(Object theObj);

    public Cardinality getCardinality() {
        return mCardinality;
    }

    /**
     * Mutates this node in place and returns it for chaining.
     */
    public PlanNode setCardinality(final Cardinality theCardinality) {
        mCardinality = theCardinality;

        return this;
    }

    public double getCost() {
        return mCost;
    }

    /**
     * For example setCost(-3.0) stores Double.MAX_VALUE, a finite value below the positive
     * infinity the field starts at; NaN is not below 0, so it is stored as given.
     */
    public PlanNode setCost(final double theCost) {
        mCost = theCost;

        if (mCost < 0) {
            // a negative cost is treated as the maximum cost
            mCost = Double.MAX_VALUE;
        }
        return this;
    }

    public final ImmutableSet<Integer> getSubjectVars() {
        return mSubjVars;
    }

    public final ImmutableSet<Integer> getObjectVars() {
        return mObjVars;
    }

    public final ImmutableSet<Integer> getPredicateVars() {
        return mPredVars;
    }

    public final ImmutableSet<Integer> getContextVars() {
        return mCtx;
    }

}
