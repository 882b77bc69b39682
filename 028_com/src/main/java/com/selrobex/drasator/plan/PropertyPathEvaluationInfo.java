/*
 * Holds the settings handed to property path operators: an optional start plan, whether
 * zero-length paths cover all graphs, the evaluation direction, and whether that direction is
 * fixed. Instances are immutable and are made only through Builder. To change one, call toBuilder,
 * adjust it and build again. Builder.reversed enforces the rule that a fixed direction cannot be
 * flipped.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Preconditions;

/**
 * Additional information to be passed along to {@link com.selrobex.drasator.plan.eval.operator.PropertyPathOperator}s
 *
 */
public class PropertyPathEvaluationInfo {

    /**
     * Shared default with no start pattern, zero-length paths evaluated on all graphs, forward
     * direction and no fixing.
     */
    public static final PropertyPathEvaluationInfo DEFAULT = new PropertyPathEvaluationInfo(null, true, false, false);

    private final PlanNode mStartPattern;
    private final boolean mAllGraphsForZLP;
    private final boolean mReversed;
    private final boolean mFixed;

    private PropertyPathEvaluationInfo(PlanNode theStartPattern, boolean theAllGraphsForZLP, boolean theReversed, boolean theFixed) {
        mStartPattern = theStartPattern;
        mAllGraphsForZLP = theAllGraphsForZLP;
        mReversed = theReversed;
        mFixed = theFixed;

    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reversed is copied before fixed, while the new builder's fixed flag is still false. Copying
     * a fixed, reversed instance the other way round, fixed(true) then reversed(true), would find
     * mReversed still false and throw.
     */
    public Builder toBuilder() {
        return new Builder()
                .startPattern(mStartPattern)
                .allGraphsForZLP(mAllGraphsForZLP)
                .reversed(mReversed)
                .fixed(mFixed);
    }

    public boolean isFixed() {
        return mFixed;
    }

    public boolean isReversed() {
        return mReversed;
    }

    /**
     *
     * @return null if not set, or a {@link PlanNode} representing the series of nodes capable of emitting values to start this property path
     */
    public PlanNode getPathStartNodes() {
        return mStartPattern;
    }

    /**
     * Returns whether or not zero-length-paths should be evaluated on all reachable graphs, or the context path
     */
    public boolean useAllGraphsForZeroLengthPaths() {
        return mAllGraphsForZLP;
    }

    /**
     * Fields start as false or null, so a fresh builder has allGraphsForZLP false, unlike DEFAULT,
     * which sets it true.
     */
    public static final class Builder {

        private PlanNode mStartPattern;
        private boolean mAllGraphsForZLP;
        private boolean mReversed;
        private boolean mFixed;

        public Builder fixed(boolean theFixed) {
            mFixed = theFixed;
            return this;
        }

        /**
         * Clears fixed along with direction and start pattern, so later reversed calls are
         * accepted; allGraphsForZLP is kept as it was.
         */
        public Builder reset() {
            mFixed = false;
            mReversed = false;
            mStartPattern = null;
            return this;
        }

        public Builder startPattern(PlanNode thePattern) {
            mStartPattern = thePattern;
            return this;
        }

        public Builder allGraphsForZLP(boolean theAllGraphsForZLP) {
            mAllGraphsForZLP = theAllGraphsForZLP;
            return this;
        }

        public Builder reversed(boolean theReversed) {
            // Once fixed is true, only the current direction may be set again. For example, with
            // fixed true and mReversed false, reversed(false) passes but reversed(true) throws
            // IllegalArgumentException.
            Preconditions.checkArgument(!mFixed || theReversed == mReversed,
                    "The direction in which a property path operator should be evaluated has been fixed. It can no longer " +
                            "be changed. This is a bug in the query optimizer, please report"
            );
            mReversed = theReversed;
            return this;
        }

        public PropertyPathEvaluationInfo build() {
            return new PropertyPathEvaluationInfo(mStartPattern, mAllGraphsForZLP, mReversed, mFixed);
        }
    }
}
