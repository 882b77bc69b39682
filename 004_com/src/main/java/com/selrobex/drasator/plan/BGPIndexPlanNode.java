/*
 * Plan node that stands for a basic graph pattern answered by an index, carrying the normalized
 * form of the pattern and a signature. It is always built with the duplicates flag set to true,
 * and its sort type comes from the plan node inside the normalized form. Copying goes through the
 * public copy constructor, which reads every value back through the getters.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.index.Signature;
import com.selrobex.drasator.plan.optimizer.NormalizedPlanNode;
import com.google.common.collect.ImmutableSet;

public final class BGPIndexPlanNode extends AbstractPlanNode {

	private final NormalizedPlanNode mNormalizedPlanNode;
	private final Signature mSignature;

	public BGPIndexPlanNode(double theCost, Cardinality theCardinality,
	                        ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars,
	                        ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars,
	                        ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars,
	                        NormalizedPlanNode theNormalizedPlanNode, Signature theSignature) {
		// The duplicates flag passed to the base class is always true, whatever the pattern.
		super(true, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars,
		      theAssuredVars, theAllVars);
		mNormalizedPlanNode = theNormalizedPlanNode;
		mSignature = theSignature;
	}

	public BGPIndexPlanNode(BGPIndexPlanNode bgpIndexNode) {
		this(bgpIndexNode.getCost(), bgpIndexNode.getCardinality(), bgpIndexNode.getSubjectVars(),
		     bgpIndexNode.getPredicateVars(), bgpIndexNode.getObjectVars(),
		     bgpIndexNode.getContextVars(), bgpIndexNode.getAssuredVars(), bgpIndexNode.getAllVars(),
		     bgpIndexNode.getNormalizedPlanNode(), bgpIndexNode.getSignature());
	}

	public NormalizedPlanNode getNormalizedPlanNode() {
		return mNormalizedPlanNode;
	}

	public Signature getSignature() {
		return mSignature;
	}

	@Override
	public SortType getSortType() {
		// Throws if the normalized node is null, since it is dereferenced here.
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
		// The copy shares the same normalized node and signature objects.
		return new BGPIndexPlanNode(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		// Limits equality to other nodes of this exact class; the fields compared are those
		// checked by the base class.
		return theObj instanceof BGPIndexPlanNode;
	}

	@Override
	public String toString() {
		// Shows only the normalized node, not the cost or cardinality.
		return "BGPIndexPlanNode(" + mNormalizedPlanNode + ")";
	}
}
