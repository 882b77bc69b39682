/*
 * A plan node that wraps a binding node and asks for every variable outside an ignore set to be
 * canonicalized. At execution it becomes a CanonicalizeOperator that receives the same ignore set.
 * Nodes are made through the nested Builder. create copies the ignore set, sets the type and the
 * argument, then builds. copy and createBuilder carry the ignore set forward. The node's subject,
 * predicate, object, context, assured and all-variable sets, and its sort type, all come straight
 * from the argument.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.reasoning.blackout.ReasoningCosts;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.Set;

/**
 * <p>Ensures that the variables which are not ignored receive a canonical representation.</p>
 */
class CanonicalizePlanNode extends AbstractReasoningPlanNode {

	/**
	 * The variables to ignore when determining the "canonical" representative.
	 */
	private final ImmutableSet<Integer> mIgnoreVars;

	private CanonicalizePlanNode(PlanNode theArg, ImmutableSet<Integer> theIgnoreVars, double theCost, Cardinality theCardinality) {
		// The node's terms are the argument's variables minus the ignored ones, in the iteration
		// order of getAllVars. For example, all vars {0,1,2} with ignore {1} gives terms [?0, ?2].
		super(theArg, getTerms(theArg.getAllVars(), theIgnoreVars), ReasoningOperatorType.Canonicalize, theCost, theCardinality,
		      theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(),
		      theArg.getAssuredVars(), theArg.getAllVars());
		// The check can only run after super, so a non-binding argument is first passed to the
		// base constructor and then rejected with IllegalArgumentException.
		Preconditions.checkArgument(theArg instanceof BindingPlanNode, "Invalid plan node argument: %s", theArg);

		mIgnoreVars = theIgnoreVars;
	}

	private static ImmutableList<QueryTerm> getTerms(ImmutableSet<Integer> theAllVars, ImmutableSet<Integer> theIgnoreVars) {
		ImmutableList.Builder<QueryTerm> aTerms = ImmutableList.builder();

		// With an empty ignore set, as create(BindingPlanNode) supplies, every variable becomes a
		// term.
		for (Integer aVar : theAllVars) {
			if (!theIgnoreVars.contains(aVar)) {
				aTerms.add(Expressions.variable(aVar));
			}
		}

		return aTerms.build();
	}

	@Override
	public ReasoningOperator translate(final ExecutionContext theExecutionContext, final Operator theNode) throws TranslateException {
		return new CanonicalizeOperator(theExecutionContext, theNode, mIgnoreVars);
	}

	public void estimate(final Costs.CostingContext theContextContext) {
		ReasoningCosts.estimate(this, theContextContext);
	}

	@Override
	public PlanNode copy() {
		// The copy shares the same argument instance and ignore set, and keeps the current cost
		// and cardinality.
		return new CanonicalizePlanNode(getArg(), mIgnoreVars, getCost(), getCardinality());
	}

	@Override
	protected ReasoningNodeBuilder createBuilder() {
		// Seeding the builder with the ignore set lets a rebuilt node canonicalize the same
		// variables.
		return new Builder()
			.ignore(mIgnoreVars);
	}

	protected boolean canEquals(Object theObj) {
		return theObj instanceof CanonicalizePlanNode;
	}

	@Override
	public SortType getSortType() {
		return getArg().getSortType();
	}

	@Override
	public String toString() {
		// Prints the assured variables, not the list of canonicalized terms.
		return "Canonicalize(" + getAssuredVars() + (")");
	}

	static class Builder extends AbstractReasoningNodeBuilder {

		private ImmutableSet<Integer> mIgnoreVars;

		@Override
		protected CanonicalizePlanNode createNode() {
			return new CanonicalizePlanNode(mArg, mIgnoreVars, mCost, mCardinality);
		}

		/**
		 * createNode passes this field unchanged, so ignore must be called before build or the
		 * constructor receives null.
		 */
		public Builder ignore(ImmutableSet<Integer> theVars) {
			mIgnoreVars = ImmutableSet.copyOf(theVars);
			return this;
		}
	}

	public static CanonicalizePlanNode create(BindingPlanNode theArg) {
		return create(theArg, ImmutableSet.of());
	}

	public static CanonicalizePlanNode create(BindingPlanNode theArg,
	                                          Set<Integer> theIgnoreVars) {
		// The cast holds because this Builder's createNode always returns a CanonicalizePlanNode.
		return (CanonicalizePlanNode) new Builder()
			.ignore(ImmutableSet.copyOf(theIgnoreVars))
			.type(ReasoningOperatorType.Canonicalize)
			.arg(theArg)
			.build();
	}
}
