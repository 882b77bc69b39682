/*
 * Base reasoning node over one argument, with a term list and an operator type. The variables it
 * binds are those it has beyond its argument. toBuilder copies type, terms, argument, cost and
 * cardinality into a fresh subclass builder. Equality adds type and terms to the unary checks.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

public abstract class AbstractReasoningPlanNode extends AbstractUnaryPlanNode implements ReasoningPlanNode {

	protected final ImmutableList<QueryTerm> mTerms;

	protected final ReasoningOperatorType mType;

	protected AbstractReasoningPlanNode(PlanNode theArg, ImmutableList<QueryTerm> theTerms, ReasoningOperatorType theType, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
		super(theArg, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

		mType = theType;
		mTerms = theTerms;
	}

	/**
	 * Shares the term list and type with the source node.
	 */
	protected AbstractReasoningPlanNode(AbstractReasoningPlanNode theNode) {
		super(theNode);

		mTerms = theNode.mTerms;
		mType = theNode.mType;
	}

	protected abstract ReasoningNodeBuilder createBuilder();

	@Override
	public Set<Integer> getBoundVars() {
		// A live view: all vars {4, 5} with argument vars {4} gives {5}.
		return Sets.difference(getAllVars(), getArg().getAllVars());
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Reasoning;
	}

	@Override
	public final ReasoningNodeBuilder toBuilder() {
		// The cast brings the chain back to ReasoningNodeBuilder after cost and cardinality, which
		// are declared on the unary builder.
		return (ReasoningNodeBuilder) createBuilder()
				.type(getReasoningOpType())
				.terms(getTerms())
				.arg(getArg())
				.cost(mCost)
				.cardinality(mCardinality);
	}

	@Override
	public final ImmutableList<QueryTerm> getTerms() {
		return mTerms;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public boolean equals(Object theObj) {
		// super.equals has already checked canEquals, the type and the argument, so only type and
		// terms are left.
		if (theObj instanceof AbstractReasoningPlanNode && super.equals(theObj)) {
			AbstractReasoningPlanNode aTypeNode = (AbstractReasoningPlanNode) theObj;

			return mType == aTypeNode.mType &&
			       aTypeNode.mTerms.equals(mTerms);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Uses type and terms, which equals also compares, so equal nodes still hash alike.
		return Objects.hash(mType, mTerms);
	}

	@Override
	public ReasoningOperatorType getReasoningOpType() {
		return mType;
	}
}
