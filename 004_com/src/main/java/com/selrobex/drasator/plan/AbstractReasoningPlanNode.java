/*
 * Represents a plan node that applies reasoning of a given operator type over a list of query
 * terms on top of a single argument node. Construction passes cost, cardinality and variable sets
 * to the unary base class, while this class keeps the operator type and terms. Those two values
 * take part in equality and hashing, and they are copied into a type-specific builder by
 * toBuilder. Subclasses supply that builder through createBuilder.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

/**
 * Base plan node for plan nodes that indicate reasoning should be used.  Subclasses must have a {@link
 * com.selrobex.drasator.plan.ReasoningOperatorType} and list of {@link com.selrobex.drasator.plan.QueryTerm}s.
 */
public abstract class AbstractReasoningPlanNode extends AbstractUnaryPlanNode implements ReasoningPlanNode {

	/**
	 * Terms the reasoning operator works on; compared by value in equals and hashCode and handed
	 * to the builder unchanged.
	 */
	protected final ImmutableList<QueryTerm> mTerms;

	/**
	 * Reasoning operator kind, compared by identity in equals because it is an enum-like constant.
	 */
	protected final ReasoningOperatorType mType;

	/**
	 * Variant that takes the duplicates flag from the argument, so reasoning over an argument that
	 * may yield duplicates is marked the same way.
	 */
	protected AbstractReasoningPlanNode(final PlanNode theArg,
	                                    final ImmutableList<QueryTerm> theTerms,
	                                    final ReasoningOperatorType theType,
	                                    final double theCost,
	                                    final Cardinality theCardinality,
	                                    final ImmutableSet<Integer> theSubjVars,
	                                    final ImmutableSet<Integer> thePredVars,
	                                    final ImmutableSet<Integer> theObjVars,
	                                    final ImmutableSet<Integer> theContextVars,
	                                    final ImmutableSet<Integer> theAssuredVars,
	                                    final ImmutableSet<Integer> theAllVars) {

		this(theArg, theArg.hasDuplicates(), theTerms, theType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	/**
	 * Variant for subclasses whose duplicate behaviour differs from their argument's.
	 */
	protected AbstractReasoningPlanNode(final PlanNode theArg,
	                                    final boolean theHasDuplicates,
	                                    final ImmutableList<QueryTerm> theTerms,
	                                    final ReasoningOperatorType theType,
	                                    final double theCost,
	                                    final Cardinality theCardinality,
	                                    final ImmutableSet<Integer> theSubjVars,
	                                    final ImmutableSet<Integer> thePredVars,
	                                    final ImmutableSet<Integer> theObjVars,
	                                    final ImmutableSet<Integer> theContextVars,
	                                    final ImmutableSet<Integer> theAssuredVars,
	                                    final ImmutableSet<Integer> theAllVars) {

		super(theArg, theHasDuplicates, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		mType = theType;
		mTerms = theTerms;
	}

	/**
	 * Copy ctor
	 */
	protected AbstractReasoningPlanNode(final AbstractReasoningPlanNode theNode) {
		// The copy shares the same term list and type with the source node rather than building
		// new ones.
		super(theNode);
		mTerms = theNode.mTerms;
		mType = theNode.mType;
	}

	/**
	 * create type-specific builder for {@link #toBuilder()}
	 * 
	 * @return a {@link ReasoningNodeBuilder}
	 */
	protected abstract ReasoningNodeBuilder createBuilder();

	@Override
	public Set<Integer> getBoundVars() {
		// Variables this node introduces beyond its argument, as a view over the two sets; e.g.
		// all vars {1,2,3} and argument vars {1} give {2,3}.
		return Sets.difference(getAllVars(), getArg().getAllVars());
	}
	
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Reasoning;
	}

	public final ReasoningNodeBuilder toBuilder() {
		// Only type, terms, argument, cost and cardinality go into the builder; the variable sets
		// and duplicates flag are not set here.
		return (ReasoningNodeBuilder) createBuilder().type(getReasoningOpType())
		                                             .terms(mTerms)
		                                             .arg(getArg())
		                                             .cost(mCost)
		                                             .cardinality(mCardinality);
	}

	public final ImmutableList<QueryTerm> getTerms() {
		return mTerms;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public boolean equals(final Object theObj) {
		// super.equals already checks the concrete class through canEquals and compares the
		// argument, so only type and terms are left to check here.
		if (theObj instanceof AbstractReasoningPlanNode && super.equals(theObj)) {
			final AbstractReasoningPlanNode aTypeNode = (AbstractReasoningPlanNode) theObj;
			return mType == aTypeNode.mType && aTypeNode.mTerms.equals(mTerms);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes only type and terms; nodes that are equal share both, so the contract with equals
		// holds.
		return Objects.hash(mType, mTerms);
	}

	public ReasoningOperatorType getReasoningOpType() {
		return mType;
	}
}
