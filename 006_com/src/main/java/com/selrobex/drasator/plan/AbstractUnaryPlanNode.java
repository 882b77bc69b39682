/*
 * Base for plan nodes with a single child argument. It keeps the argument, passes the other plan
 * properties to AbstractPlanNode, and adds the argument to equality and hashing.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

/**
 * Abstract implementation for special case of plan nodes.
 */
public abstract class AbstractUnaryPlanNode extends AbstractPlanNode implements UnaryPlanNode {

    /**
     * The single child; it may be null, which equals and hashCode both handle.
     */
    private final PlanNode mArg;

    protected AbstractUnaryPlanNode(PlanNode theArg,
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
        mArg = theArg;
    }

    /**
     * Copy constructor; the new node refers to the same argument object as the source.
     */
    protected AbstractUnaryPlanNode(AbstractUnaryPlanNode theNode) {
        super(theNode);
        mArg = theNode.mArg;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.AbstractPlanNode#equals(Object)
     */
    @Override
    public boolean equals(Object theObj) {
        // The other node's canEquals must accept this one before the parent fields and the
        // argument are compared. The argument is compared with Objects.equal, so two null
        // arguments match.
        return (theObj instanceof AbstractUnaryPlanNode) &&
               ((AbstractUnaryPlanNode) theObj).canEquals(this) &&
               (super.equals(theObj) && Objects.equal(mArg, ((UnaryPlanNode) theObj).getArg()));
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.AbstractPlanNode#hashCode()
     */
    @Override
    public int hashCode() {
        // A null argument adds 0, matching the null-tolerant comparison in equals.
        int aArgHashCode = mArg == null ? 0 : mArg.hashCode();
        return super.hashCode() + aArgHashCode;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.UnaryPlanNode#getArg()
     */
    @Override
    public final PlanNode getArg() {
        return mArg;
    }
}
