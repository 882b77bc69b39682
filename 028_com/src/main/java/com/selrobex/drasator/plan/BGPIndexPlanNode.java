/*
 * Plan node that wraps a NormalizedPlanNode and a Signature alongside the usual cost, cardinality
 * and variable sets. Its sort order comes from the plan node inside the normalized node. Copies
 * are made through the copy constructor. canEquals limits equality to other BGPIndexPlanNode
 * instances.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.index.Signature;
import com.selrobex.drasator.plan.optimizer.NormalizedPlanNode;
import com.google.common.collect.ImmutableSet;

public final class BGPIndexPlanNode extends AbstractPlanNode {

    private final NormalizedPlanNode mNormalizedPlanNode;
    private final Signature mSignature;

    public BGPIndexPlanNode(double theCost,
                            Cardinality theCardinality,
                            ImmutableSet<Integer> theSubjVars,
                            ImmutableSet<Integer> thePredVars,
                            ImmutableSet<Integer> theObjVars,
                            ImmutableSet<Integer> theContextVars,
                            ImmutableSet<Integer> theAssuredVars,
                            ImmutableSet<Integer> theAllVars,
                            NormalizedPlanNode theNormalizedPlanNode,
                            Signature theSignature) {
        super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mNormalizedPlanNode = theNormalizedPlanNode;
        mSignature = theSignature;
    }

    /**
     * Copies every field from the given node; the normalized node and signature are the same
     * references, not cloned.
     */
    public BGPIndexPlanNode(BGPIndexPlanNode bgpIndexNode) {
        this(bgpIndexNode.getCost(),
             bgpIndexNode.getCardinality(),
             bgpIndexNode.getSubjectVars(),
             bgpIndexNode.getPredicateVars(),
             bgpIndexNode.getObjectVars(),
             bgpIndexNode.getContextVars(),
             bgpIndexNode.getAssuredVars(),
             bgpIndexNode.getAllVars(),
             bgpIndexNode.getNormalizedPlanNode(),
             bgpIndexNode.getSignature());
    }

    public NormalizedPlanNode getNormalizedPlanNode() {
        return mNormalizedPlanNode;
    }

    public Signature getSignature() {
        return mSignature;
    }

    @Override
    public SortType getSortType() {
        // Sort type is read through mNormalizedPlanNode on each call, so it follows that wrapped
        // plan node rather than being stored here.
        return mNormalizedPlanNode.getPlanNode().getSortType();
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.BGPIndex;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public PlanNodeBuilder toBuilder() {
        return null;
    }

    @Override
    public PlanNode copy() {
        return new BGPIndexPlanNode(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof BGPIndexPlanNode;
    }

    @Override
    public String toString() {
        // Only the normalized node is printed; cost, cardinality and signature are left out.
        return "BGPIndexPlanNode(" + mNormalizedPlanNode + ")";
    }
}
