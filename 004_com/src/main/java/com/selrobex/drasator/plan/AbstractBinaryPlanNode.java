/*
 * Base for plan nodes with a left and a right child: it stores both children beside the shared
 * node state and folds them into equality and hashing.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

public abstract class AbstractBinaryPlanNode extends AbstractPlanNode implements BinaryPlanNode {

    private final PlanNode mLeft;

    private final PlanNode mRight;

    protected AbstractBinaryPlanNode(PlanNode theLeftArg, PlanNode theRightArg,
                                     boolean theDuplicates,
                                     double theCost,
                                     Cardinality theCardinality,
                                     ImmutableSet<Integer> theSubjVars,
                                     ImmutableSet<Integer> thePredVars,
                                     ImmutableSet<Integer> theObjVars,
                                     ImmutableSet<Integer> theContextVars,
                                     ImmutableSet<Integer> theAssuredVars,
                                     ImmutableSet<Integer> theAllVars) {
        super(theDuplicates, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mLeft = theLeftArg;
        mRight = theRightArg;
    }

    /**
     * Copy constructor shares the same child node references rather than copying the subtrees.
     */
    protected AbstractBinaryPlanNode(AbstractBinaryPlanNode thePlanNode) {
        super(thePlanNode);
        mLeft = thePlanNode.getLeft();
        mRight = thePlanNode.getRight();
    }

    @Override
    public boolean equals(final Object theObj) {
        // Equal only when the other node accepts this one through canEquals, the base check passes
        // (same node type), and both children are equal; two null children match each other.
        return theObj instanceof AbstractBinaryPlanNode && ((AbstractBinaryPlanNode) theObj).canEquals(this) &&
                super.equals(theObj) &&
                Objects.equal(mLeft, ((AbstractBinaryPlanNode) theObj).mLeft) &&
                Objects.equal(mRight, ((AbstractBinaryPlanNode) theObj).mRight);
    }

    @Override
    public int hashCode() {
        // Adds the base hash, which comes from the node type, to each child's hash, counting a
        // null child as 0, so nodes equal by equals hash alike.
        return super.hashCode() + (mLeft == null ? 0 : mLeft.hashCode()) + (mRight == null ? 0 : mRight.hashCode());
    }

    public final PlanNode getLeft() {
        return mLeft;
    }

    public final PlanNode getRight() {
        return mRight;
    }

}
