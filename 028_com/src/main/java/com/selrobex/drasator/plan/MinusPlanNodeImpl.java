/*
 * Builds and describes a binary Minus plan node whose output variables come from the left input
 * only, while the right input adds only to the all-variables set. The nested builder collects
 * left, right, evaluation, cost and cardinality and hands them to the private constructor, and
 * toBuilder and copy go back the other way. When no evaluation was given, getEvaluation works one
 * out from the inputs' assured variables and sort types on every call.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

/**
 * Default interface implementation
 */
final class MinusPlanNodeImpl extends AbstractBinaryPlanNode implements MinusPlanNode {

	/**
	 * Explicit evaluation strategy; null means getEvaluation derives one from the two inputs each
	 * time it is asked.
	 */
	private final Evaluation mEval;

	private MinusPlanNodeImpl(MinusPlanNodeImpl theNode) {
		super(theNode);
		mEval = theNode.mEval;
	}

	private MinusPlanNodeImpl(PlanNode theLeftArg,
							  PlanNode theRightArg,
							  Evaluation theEval,
							  double theCost,
							  Cardinality theCardinality) {
		// Subject, predicate, object, context and assured variables come from the left side only,
		// while all-vars is the union of both sides, e.g. left {1,2} and right {2,3} give {1,2,3}.
		super(theLeftArg,
			  theRightArg,
			  theCost,
			  theCardinality,
			  theLeftArg.getSubjectVars(),
			  theLeftArg.getPredicateVars(),
			  theLeftArg.getObjectVars(),
			  theLeftArg.getContextVars(),
			  theLeftArg.getAssuredVars(),
			  ImmutableSet.<Integer>builder()
						  .addAll(theLeftArg.getAllVars())
						  .addAll(theRightArg.getAllVars())
						  .build());
		mEval = theEval;
	}

	@Override
	public SortType getSortType() {
		return getLeft().getSortType();
	}

	@Override
	public Evaluation getEvaluation() {
		if (mEval == null) {
			// With no assured variable in common, e.g. left {1,2} and right {3}, the intersection
			// is empty and Loop is returned.
			if (Sets.intersection(getLeft().getAssuredVars(), getRight().getAssuredVars()).isEmpty()) {
				return Evaluation.Loop;
			}
			else if (getLeft().getSortType().isCompatible(getRight().getSortType())) {
				return Evaluation.SortedHashLookup;
			}
			return Evaluation.HashLookup;
		}
		else {
			return mEval;
		}
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Minus;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public MinusPlanNodeBuilder toBuilder() {
		// Passes the raw mEval, possibly null, so a rebuilt node keeps deriving its evaluation
		// instead of fixing the currently derived value.
		return new MinusPlanNodeBuilderImpl().left(getLeft()).right(getRight()).evaluation(mEval).cost(mCost).cardinality(mCardinality);
	}

	@Override
	public MinusPlanNode copy() {
		return new MinusPlanNodeImpl(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof MinusPlanNodeImpl;
	}

	@Override
	public String toString() {
		// The evaluation is printed only when it was set explicitly.
		return "Minus(" +
			   (mEval == null ? "" : mEval.name() + ", ") +
			   "card=" + getCardinality() +
			   ", cost=" + getCost() +
			   ")";
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}
		if (theObj == this) {
			return true;
		}

		return (theObj instanceof MinusPlanNode && super.equals(theObj));
	}

	@Override
	public int hashCode() {
		// The hash covers the type and both inputs only; cost, cardinality and evaluation do not
		// change it.
		return Objects.hashCode(getType(), getLeft(), getRight());
	}



	static final class MinusPlanNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<MinusPlanNode> implements MinusPlanNodeBuilder {

		private Evaluation mEval;

		@Override
		public MinusPlanNodeBuilder evaluation(Evaluation theEval) {
			mEval = theEval;

			return this;
		}

		@Override
		public MinusPlanNodeBuilder left(PlanNode theLeft) {
			return (MinusPlanNodeBuilder) super.left(theLeft);
		}

		@Override
		public MinusPlanNodeBuilder right(PlanNode theRight) {
			return (MinusPlanNodeBuilder) super.right(theRight);
		}

		@Override
		public MinusPlanNodeBuilder cardinality(Cardinality theCardinality) {
			return (MinusPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public MinusPlanNodeBuilder cost(double theCost) {
			return (MinusPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		protected MinusPlanNode createNode() {
			// mEval is still null here if evaluation was never called, which leaves the choice to
			// getEvaluation.
			return new MinusPlanNodeImpl(mLeft, mRight, mEval, mCost, mCardinality);
		}
	}
}
