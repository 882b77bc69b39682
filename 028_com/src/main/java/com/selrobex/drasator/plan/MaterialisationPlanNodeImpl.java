/*
 * Materialisation node with one child whose variable sets it takes unchanged from that child,
 * adding none of its own. BuilderImpl narrows the inherited setter return types so chained calls
 * stay typed. Its createNode builds a node from the argument, cost and cardinality.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

final class MaterialisationPlanNodeImpl extends AbstractUnaryPlanNode implements MaterialisationPlanNode {

	MaterialisationPlanNodeImpl(PlanNode theArg, double theCost, Cardinality theCardinality) {
		super(theArg, theCost, theCardinality, theArg.getSubjectVars(),
				theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(),
				theArg.getAssuredVars(), theArg.getAllVars());
	}

	MaterialisationPlanNodeImpl(MaterialisationPlanNodeImpl theNode){
		super(theNode);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Materialisation;
	}

	@Override
	public MaterialisationPlanNode.Builder toBuilder() {
		return new BuilderImpl().arg(getArg())
								.cost(getCost())
								.cardinality(getCardinality());
	}

	@Override
	public MaterialisationPlanNodeImpl copy() {
		return new MaterialisationPlanNodeImpl(this);
	}

	@Override
	public String toString() {
		// Prints the identity hash, so two otherwise equal materialisation nodes print
		// differently; MaterialisationAwareTransformingPlanVisitor also keys its map by identity
		// hash.
		return "MaterialisationNode: " + System.identityHashCode(this);
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		// Accepts any MaterialisationPlanNode, not only this class.
		return theObj instanceof MaterialisationPlanNode;
	}

	static final class BuilderImpl extends AbstractUnaryPlanNodeBuilder<MaterialisationPlanNode>
		implements MaterialisationPlanNode.Builder{

		@Override
		public BuilderImpl arg(PlanNode theNode) {
			return (BuilderImpl) super.arg(theNode);
		}

		@Override
		protected MaterialisationPlanNode createNode() {
			return new MaterialisationPlanNodeImpl(getArg(), getCost(), getCardinality());
		}

		@Override
		public BuilderImpl cardinality(Cardinality theCardinality) {
			return (BuilderImpl)super.cardinality(theCardinality);
		}

		@Override
		public BuilderImpl cost(double theCost) {
			return (BuilderImpl)super.cost(theCost);
		}
	}
}
