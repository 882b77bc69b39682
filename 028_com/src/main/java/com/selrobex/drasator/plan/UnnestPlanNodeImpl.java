/*
 * Implements the unnest node and its builder. The builder collects the target variable, source
 * expression, child, cost and cardinality. validate rejects a missing variable or source, then
 * createNode derives the node's variable sets from the child, adding the target variable to both
 * the assured and the all-variable sets. The node's fields are final, so toBuilder seeds a fresh
 * builder from the current fields, and copy shares the same variable and expression.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

public class UnnestPlanNodeImpl extends AbstractUnaryPlanNode implements UnnestPlanNode {

	private final int mTargetVar;

	private final Expression mSource;

	protected UnnestPlanNodeImpl(PlanNode theArg, double theCost,
								 Cardinality theCardinality,
								 ImmutableSet<Integer> theSubjPosVars,
								 ImmutableSet<Integer> thePredPosVars,
								 ImmutableSet<Integer> theObjPosVars,
								 ImmutableSet<Integer> theCtxPosVars,
								 ImmutableSet<Integer> theAssuredVars,
								 ImmutableSet<Integer> theAllVars,
								 int targetVar, Expression source) {
		// Duplicates are inherited from the child, and the all-variable set is passed through
		// PlanUtil together with the source expression rather than used as given.
		super(theArg, theArg.hasDuplicates(), theCost, theCardinality, theSubjPosVars, thePredPosVars, theObjPosVars, theCtxPosVars, theAssuredVars, PlanUtil.getAllVariables(theAllVars, source));
		mTargetVar = targetVar;
		mSource = source;
	}

	/**
	 * Copy constructor; the expression is shared by reference, not duplicated.
	 */
	private UnnestPlanNodeImpl(UnnestPlanNodeImpl theNode) {
		super(theNode);
		mTargetVar = theNode.mTargetVar;
		mSource = theNode.mSource;
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof UnnestPlanNode;
	}

	@Override
	public int getTargetVar() {
		return mTargetVar;
	}

	@Override
	public Expression getSource() {
		return mSource;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Unnest;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public UnnestPlanNodeBuilder toBuilder() {
		return new UnnestPlanNodeImplBuilder()
			.unnest(mTargetVar, mSource)
			.arg(getArg())
			.cost(getCost())
			.cardinality(getCardinality());
	}

	@Override
	public UnnestPlanNode copy() {
		return new UnnestPlanNodeImpl(this);
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj == null) {
			return false;
		}
		else if (theObj instanceof UnnestPlanNode) {
			UnnestPlanNode aNode = (UnnestPlanNode) theObj;
			// Equal only when the target variable and the source match and the inherited node
			// state also compares equal; it compares against any UnnestPlanNode, not just this
			// class.
			return mTargetVar == aNode.getTargetVar() &&
				mSource.equals(aNode.getSource()) &&
				super.equals(theObj);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mTargetVar, mSource, super.hashCode());
	}

	@Override
	public String toString() {
		// The target variable prints as its integer id, for example Unnest(expr AS 3).
		return String.format("Unnest(%s AS %s)", SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(PlanVarInfo.EMPTY, mSource), mTargetVar);
	}

	static final class UnnestPlanNodeImplBuilder extends AbstractUnaryPlanNodeBuilder<UnnestPlanNode> implements UnnestPlanNode.UnnestPlanNodeBuilder {

		/**
		 * -1 marks the variable as unset; validate requires it to be zero or more before a node is
		 * built.
		 */
		private int mTargetVar = -1;

		private Expression mSource;

		@Override
		protected void validate() {
			Preconditions.checkState(mTargetVar >= 0, "Unnest requires variable");
			Preconditions.checkState(mSource != null, "Unnest requires source expression");
			super.validate();
		}

		@Override
		public UnnestPlanNodeBuilder unnest(int theTargetVar, Expression theSource) {
			mTargetVar = theTargetVar;
			mSource = theSource;
			return this;
		}

		@Override
		public UnnestPlanNodeBuilder arg(PlanNode theNode) {
			super.arg(theNode);
			return this;
		}

		@Override
		public UnnestPlanNodeBuilder cardinality(Cardinality theCardinality) {
			super.cardinality(theCardinality);
			return this;
		}

		@Override
		public UnnestPlanNodeBuilder cost(double theCost) {
			super.cost(theCost);
			return this;
		}

		@Override
		protected UnnestPlanNode createNode() {
			final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
			aAllVars.addAll(mArg.getAllVars());
			// The target is added to the child's variables: for a child with variables {1, 2} and
			// target 5, all variables become {1, 2, 5}, and the target is likewise appended to the
			// child's assured variables.
			aAllVars.add(mTargetVar);
			return new UnnestPlanNodeImpl(mArg, mCost, mCardinality, mArg.getSubjectVars(), mArg.getPredicateVars(), mArg.getObjectVars(), mArg.getContextVars(),
				ImmutableSet.<Integer>builder().addAll(mArg.getAssuredVars()).add(mTargetVar).build(),
				aAllVars.build(),
				mTargetVar, mSource);
		}

		@Override
		public int getTargetVar() {
			return mTargetVar;
		}

		@Override
		public Expression getSource() {
			return mSource;
		}
	}
}
