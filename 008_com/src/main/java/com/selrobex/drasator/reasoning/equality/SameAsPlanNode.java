package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.reasoning.blackout.ReasoningCosts;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

/**
 * Plan node relating its subject to its object through owl:sameAs (the terms, variables or constants). It is
 * evaluated by SameAsOperator.
 */
class SameAsPlanNode extends AbstractReasoningPlanNode {

	private static final boolean NO_DUPLICATES = false;

	/**
	 * The node passes NO_DUPLICATES (false) to the superclass. Its subject, predicate, object and context variables
	 * are taken from the argument node; its variables are the argument's and those of its terms.
	 */
	private SameAsPlanNode(PlanNode theArg, ImmutableList<QueryTerm> theTerms, double theCost, Cardinality theCardinality) {
		super(theArg, NO_DUPLICATES, theTerms, ReasoningOperatorType.SameAs, theCost, theCardinality, theArg.getSubjectVars(),
		      theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(),
		      Sets.union(theArg.getAssuredVars(), getVars(theTerms)).immutableCopy(), Sets.union(theArg.getAllVars(), getVars(theTerms)).immutableCopy());
	}

	/**
	 * Constants are left out, so the variable set holds 0, 1 or 2 names.
	 */
	private static ImmutableSet<Integer> getVars(ImmutableList<QueryTerm> theTerms) {
		ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
		for (QueryTerm aTerm : theTerms) {
			if (!aTerm.isConstant()) {
				aBuilder.add(aTerm.getName());
			}
		}
		return aBuilder.build();
	}

	@Override
	public ReasoningOperator translate(ExecutionContext theExecutionContext, Operator theNode) throws TranslateException {
		// The first term becomes the operator's subject and the second its object.
		return new SameAsOperator(theExecutionContext, theNode, getTerms().get(0), getTerms().get(1), getAllVars());
	}

	public void estimate(final Costs.CostingContext theContext) {
		ReasoningCosts.estimate(this, theContext);
	}

	@Override
	public PlanNode copy() {
		return new SameAsPlanNode(getArg(), getTerms(), getCost(), getCardinality());
	}

	@Override
	protected ReasoningNodeBuilder createBuilder() {
		return new Builder();
	}

	protected boolean canEquals(Object theObj) {
		return theObj instanceof SameAsPlanNode;
	}

	/**
	 * The equals come in the order of the equality index, not sorted by the variables.
	 */
	@Override
	public SortType getSortType() {
		return SortType.UNSORTED;
	}

	@Override
	public String toString() {
		return "SameAs(" + getTerms().get(0) + " => " + getTerms().get(1) + ")";
	}

	static class Builder extends AbstractReasoningNodeBuilder {

		@Override
		protected SameAsPlanNode createNode() {
			return new SameAsPlanNode(mArg, ImmutableList.copyOf(mTerms), mCost, mCardinality);
		}
	}

	public static SameAsPlanNode create(QueryTerm theTerm1, QueryTerm theTerm2) {
		return (SameAsPlanNode) new Builder().type(ReasoningOperatorType.SameAs)
		                                     .arg(PlanNodes.singleton())
		                                     .terms(ImmutableList.of(theTerm1, theTerm2))
		                                     .build();
	}
}
