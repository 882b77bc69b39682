/*
 * Base for plan nodes with two child nodes. It keeps the left and right children and passes cost,
 * cardinality, the duplicates flag and the variable sets to AbstractPlanNode. Equality and hashing
 * add both children to the parent's checks, so two binary nodes match only when their own
 * properties and both subtrees match.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

/**
 * Abstract implementation for special case of plan nodes.
 */
public abstract class AbstractBinaryPlanNode extends AbstractPlanNode implements BinaryPlanNode {

    /**
     * The left child; it may be null, which equals and hashCode both handle.
     */
    private final PlanNode mLeft;

    private final PlanNode mRight;

    protected AbstractBinaryPlanNode(PlanNode theLeftArg,
                                     PlanNode theRightArg,
                                     boolean theDuplicates,
                                     double theCost,
                                     double theCardinality,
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
     * Copy constructor; the new node points at the same child objects as the source rather than at
     * copies of them.
     */
    protected AbstractBinaryPlanNode(AbstractBinaryPlanNode thePlanNode) {
        super(thePlanNode);
        this.mLeft = thePlanNode.getLeft();
        this.mRight = thePlanNode.getRight();
    }
    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.AbstractPlanNode#equals(Object)
     */
    @Override
    public boolean equals(Object theObj) {
        // Requires that the other object is a binary node whose canEquals accepts this one. The
        // parent fields are compared next, then each child with Objects.equal, so a pair of null
        // children counts as equal.
        return (theObj instanceof AbstractBinaryPlanNode && 
                ((AbstractBinaryPlanNode) theObj).canEquals(this)) ? 
                        (super.equals(theObj)  && 
                         Objects.equal(mLeft, ((AbstractBinaryPlanNode) theObj).mLeft) && 
                         Objects.equal(mRight, ((AbstractBinaryPlanNode) theObj).mRight)) : false;
    }

    
    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.AbstractPlanNode#hashCode()
     */
    @Override
    public int hashCode() {
       // Sums the parent hash and both child hashes, with a null child adding 0 to match the
       // null-tolerant equals.
       return super.hashCode()
               + (mLeft == null ? 0 : mLeft.hashCode())
               + (mRight == null ? 0 : mRight.hashCode());
    }    
    
    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.BinaryPlanNode#getLeft()
     */
    @Override
    public final PlanNode getLeft() {
        return mLeft;
    }
    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.BinaryPlanNode#getRight()
     */
    @Override
    public final PlanNode getRight() {
        return mRight;
    }
}
