/*
 * Leaf plan node of type Top that stands for every node bound to a set of variables. It has no
 * subject, predicate, object or context variables of its own. It is built either directly, with
 * unknown cardinality and infinite cost, or through its builder. It compares, hashes and prints by
 * its variable set on top of the base node's state.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;

public class AllNodesPlanNode extends AbstractPlanNode implements LeafNode {

    private final ImmutableSet<Integer> mVars;

    AllNodesPlanNode(final AllNodesPlanNode theNode) {
        super(theNode);
        mVars = theNode.mVars;
    }

    AllNodesPlanNode(int theVar) {
        // Infinite cost and unknown cardinality are the defaults shared by both short
        // constructors.
        this(Double.POSITIVE_INFINITY, Cardinality.UNKNOWN, ImmutableSet.of(theVar));
    }

    AllNodesPlanNode(final ImmutableSet<Integer> theVars) {
        this(Double.POSITIVE_INFINITY, Cardinality.UNKNOWN, theVars);
    }

    AllNodesPlanNode(final double theCost, final Cardinality theCardinality, final ImmutableSet<Integer> theVars) {
        // The variable set is passed as both the assured set and the all-variables set, so every
        // listed variable counts as bound.
        super(theCost, theCardinality, ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), theVars, theVars);
        mVars = theVars;
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof AllNodesPlanNode;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Top;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public AllNodesPlanNodeBuilder toBuilder() {
        // Only the variable set is carried into the builder.
        return new AllNodesPlanNodeBuilder()
                .vars(mVars);
    }

    @Override
    public PlanNode copy() {
        return new AllNodesPlanNode(this);
    }

    @Override
    public boolean equals(final Object atheO) {
        if (this == atheO) return true;
        if (atheO == null || getClass() != atheO.getClass()) return false;
        if (!super.equals(atheO)) return false;
        final AllNodesPlanNode athat = (AllNodesPlanNode) atheO;
        return mVars.equals(athat.mVars);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mVars);
    }

    @Override
    public String toString() {
        // Prints, for example, Top(1,2) followed by the cardinality in brackets.
        return "Top(" + Joiner.on(",").join(mVars) + ") [" + getCardinality() + "]";
    }

    public static final class AllNodesPlanNodeBuilder extends AbstractPlanNodeBuilder<AllNodesPlanNode> {

        private ImmutableSet<Integer> mVars;

        public AllNodesPlanNodeBuilder vars(final ImmutableSet<Integer> theVars) {
            mVars = theVars;
            return this;
        }

        @Override
        protected void validate() {
            // Building fails with an IllegalStateException when the variable set is empty.
            Preconditions.checkState(!mVars.isEmpty());
        }

        @Override
        protected AllNodesPlanNode createNode() {
            return new AllNodesPlanNode(mCost, mCardinality, mVars);
        }
    }
}
