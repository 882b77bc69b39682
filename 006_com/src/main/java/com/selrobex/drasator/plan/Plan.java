package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.google.common.base.Objects;

/**
 * A representation different steps of processing required to evaluate a query. In addition to operators, also information about
 * produced variables is stored.
 *
 */
public final class Plan implements Copyable<Plan> {

    /**
     * A constant to pass to query evaluation the result is unlimited
     */
    public static final long NO_LIMIT = -1L;

    private final PlanNode    mNode;

    private final PlanVarInfo mVarInfo;

    private Plan(final PlanNode theNode, final PlanVarInfo theInfo) {
        mNode = theNode;
        mVarInfo = theInfo;
    }

    private Plan(final Plan thePlan) {
        // Shares both the root node and the variable info with the source; neither is deep-copied.
        this(thePlan, thePlan.mNode);
    }

    private Plan(final Plan thePlan, final PlanNode theRoot) {
        // The source plan's variable info is kept as is, even when theRoot differs from its root;
        // it is not recomputed.
        mNode = theRoot;
        mVarInfo = thePlan.mVarInfo;
    }

    @Override
    public String toString() {
        return PlanUtil.toString(this);
    }

    /**
     * Return {@link PlanVarInfo} instance retaining information about all variables produced by this plan.
     *
     * @return variable info instance.
     */
    public PlanVarInfo getVarInfo() {
        return mVarInfo;
    }

    /**
     * Return root node of this plan.
     *
     * @return plan root node.
     */
    public PlanNode getNode() {
        return mNode;
    }

    @Override
    public Plan copy() {
        return new Plan(this);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mNode, mVarInfo);
    }

    @Override
    public boolean equals(final Object theObject) {
        if (theObject == null) {
            return false;
        }
        else if (theObject == this) {
            return true;
        }
        else if (theObject instanceof Plan) {
            Plan aPlan = (Plan) theObject;
            // Both fields are non-null for plans made by create, which substitutes defaults for
            // null arguments.
            return mNode.equals(aPlan.mNode) && mVarInfo.equals(aPlan.mVarInfo);
        }

        return false;
    }

    public static Plan copy(Plan thePlan, PlanNode theRoot) {
        return new Plan(thePlan, theRoot);
    }

    public static Plan create(final PlanNode theNode) {
        return create(theNode, null);
    }

    public static Plan create(final PlanNode theNode, final PlanVarInfo theInfo) {
        // A null root becomes the empty node, and null variable info is derived from that root.
        final PlanNode aRoot = theNode == null ? PlanNodes.empty() : theNode;
        return new Plan(aRoot, theInfo == null ? PlanVarInfo.create(aRoot) : theInfo);
    }
}
