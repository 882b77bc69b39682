/*
 * Plan node that wraps a single child and stores its own cost and cardinality, passing the child's
 * variables and duplicate flag through unchanged. Its builder creates it from an argument, cost
 * and cardinality, and toBuilder seeds such a builder from an existing node.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

final class MaterialisationPlanNodeImpl extends AbstractUnaryPlanNode implements MaterialisationPlanNode {

	MaterialisationPlanNodeImpl(PlanNode theArg, double theCost, Cardinality theCardinality) {
		// All variable sets and the duplicate flag come straight from the child, so materialising
		// never changes which variables are bound.
		super(theArg,
                theArg.hasDuplicates(),
		      theCost,
		      theCardinality,
		      theArg.getSubjectVars(),
		      theArg.getPredicateVars(),
		      theArg.getObjectVars(),
		      theArg.getContextVars(),
		      theArg.getAssuredVars(),
		      theArg.getAllVars());
	}

	MaterialisationPlanNodeImpl(MaterialisationPlanNodeImpl theNode) {
		super(theNode);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Materialisation;
	}

	@Override
	public Builder toBuilder() {
		return new BuilderImpl().arg(getArg()).cost(getCost()).cardinality(getCardinality());
	}

	@Override
	public MaterialisationPlanNodeImpl copy() {
		return new MaterialisationPlanNodeImpl(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		// Accepts any MaterialisationPlanNode, not only this class.
		return theObj instanceof MaterialisationPlanNode;
	}

	@Override
	public String toString() {
		// Uses the identity hash, so two nodes that compare equal still print differently.
		return "MaterialisationNode: " + System.identityHashCode(this);
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	static final class BuilderImpl extends AbstractUnaryPlanNodeBuilder<MaterialisationPlanNode> implements Builder {

		@Override
		public BuilderImpl arg(PlanNode theNode) {
			// The casts in this builder rely on the superclass setters returning this, and keep
			// chained calls typed as BuilderImpl.
			return (BuilderImpl) super.arg(theNode);
		}

		@Override
		protected MaterialisationPlanNode createNode() {
			return new MaterialisationPlanNodeImpl(getArg(), getCost(), getCardinality());
		}

		@Override
		public BuilderImpl cardinality(Cardinality theCardinality) {
			return (BuilderImpl) super.cardinality(theCardinality);
		}

		@Override
		public BuilderImpl cost(double theCost) {
			return (BuilderImpl) super.cost(theCost);
		}
	}
}
