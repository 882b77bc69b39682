/*
 * Plan node for a minus of two children, whose output variables, sort type and duplicate flag
 * follow the left child only. The key evaluation strategy can be fixed through the builder. When
 * it is left null, getEvaluation derives one each time from the children's assured variables and
 * sort types. Both constructors are private, so nodes come from the builder or from copy, and
 * toBuilder hands back a builder seeded from an existing node.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

final class MinusPlanNodeImpl extends AbstractBinaryPlanNode implements MinusPlanNode {
	
	/**
	 * Key evaluation strategy for this plan node.
	 */
	private final Evaluation mEval;
	
	/**
	 * Create a new {@code MinusPlanNodeImpl}.  This should only be called from the builder.
	 * 
	 * @param theLeftArg
	 * 		the left argument of the minus (order is important)
	 * @param theRightArg
	 * 		the right argument of the minus (order is important)
	 * @param theEval
	 * 		the key evaluation strategy
	 * @param theCost
	 * 		the cost of this node
	 * @param theCardinality
	 * 		the cardinality of this node
	 */
	private MinusPlanNodeImpl(final PlanNode theLeftArg, final PlanNode theRightArg, final Evaluation theEval, final double theCost, final Cardinality theCardinality) {
		// Only the left child supplies the subject, predicate, object, context and assured
		// variables and the duplicate flag, while all variables include those of both sides.
		super(theLeftArg,
		      theRightArg,
                theLeftArg.hasDuplicates(),
		      theCost,
		      theCardinality,
		      theLeftArg.getSubjectVars(),
		      theLeftArg.getPredicateVars(),
		      theLeftArg.getObjectVars(),
		      theLeftArg.getContextVars(),
		      theLeftArg.getAssuredVars(),
		      ImmutableSet.<Integer>builder().addAll(theLeftArg.getAllVars())
		                                     .addAll(theRightArg.getAllVars())
		                                     .build());
		mEval = theEval;
	}
	
	private MinusPlanNodeImpl(final MinusPlanNodeImpl theNode) {
		super(theNode);
		mEval = theNode.mEval;
	}

	@Override
	public SortType getSortType() {
		return getLeft().getSortType();
	}

	@Override
	public Evaluation getEvaluation() {
		// With no fixed strategy, children that share no assured variable give Loop. Otherwise,
		// compatible sort types give SortedHashLookup, and anything else gives HashLookup.
		if (mEval == null) {
			if (Sets.intersection(getLeft().getAssuredVars(), getRight().getAssuredVars()).isEmpty()) {
				return Evaluation.Loop;
			}
			else if (getLeft().getSortType().isCompatible(getRight().getSortType())) {
				return Evaluation.SortedHashLookup;
			}
			else {
				return Evaluation.HashLookup;
			}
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
		// Passes the raw mEval, so a null strategy stays null and is still derived on demand in
		// the rebuilt node.
		return new MinusPlanNodeBuilderImpl().left(getLeft())
		                                     .right(getRight())
		                                     .evaluation(mEval)
		                                     .cost(mCost)
		                                     .cardinality(mCardinality);
	}

	@Override
	public MinusPlanNode copy() {
		return new MinusPlanNodeImpl(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		// Only this class counts here, while equals itself first tests for the MinusPlanNode
		// interface before the base check.
		return theObj instanceof MinusPlanNodeImpl;
	}

	@Override
	public String toString() {
		// Cardinality and cost are printed only when a strategy is fixed; otherwise the text is
		// just Minus.
		return "Minus"
		         + (mEval == null
		             ? ""
		             : "(" + mEval.name() + ", card=" + getCardinality() + ", cost=" + getCost() + ")");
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
		// Hashes only the type and both children, so nodes that differ in strategy, cost or
		// cardinality share a hash.
		return Objects.hashCode(getType(), getLeft(), getRight());
	}

	static final class MinusPlanNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<MinusPlanNode> implements MinusPlanNodeBuilder {

		/**
		 * Key evaluation for the node.
		 */
		private Evaluation mEval;
		
		@Override
		public MinusPlanNodeBuilder evaluation(final Evaluation theEval) {
			mEval = theEval;
			return this;
		}
		
		@Override
		public MinusPlanNodeBuilder left(final PlanNode theLeft) {
			return (MinusPlanNodeBuilder) super.left(theLeft);
		}
		
		@Override
		public MinusPlanNodeBuilder right(final PlanNode theRight) {
			return (MinusPlanNodeBuilder) super.right(theRight);
		}
		
		@Override
		public MinusPlanNodeBuilder cardinality(final Cardinality theCardinality) {
			return (MinusPlanNodeBuilder) super.cardinality(theCardinality);
		}
		
		@Override
		public MinusPlanNodeBuilder cost(final double theCost) {
			return (MinusPlanNodeBuilder) super.cost(theCost);
		}
		
		@Override
		protected MinusPlanNode createNode() {
			// A null mEval is passed on, leaving getEvaluation to derive the strategy from the
			// children.
			return new MinusPlanNodeImpl(mLeft, mRight, mEval, mCost, mCardinality);
		}
	}
}
