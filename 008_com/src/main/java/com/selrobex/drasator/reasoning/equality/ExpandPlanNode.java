/*
 * Puts a same-as expansion over a plan whose values are canonical. translate hands the argument
 * operator to an ExpandOperator, and nodes are built through create and the nested builder. The
 * node passes the argument's variable roles through unchanged and adds no variables, so it keeps
 * the argument's shape while multiplying its rows.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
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
import com.google.common.collect.ImmutableList;

/**
 * <p>Expands the canonical values its argument binds to all their owl:sameAs equals: one solution for each combination
 * of the equals of the values of the variables. The counterpart of the {@link CanonicalizePlanNode}s below it.</p>
 */
class ExpandPlanNode extends AbstractReasoningPlanNode {

	private ExpandPlanNode(PlanNode theArg, double theCost, Cardinality theCardinality) {
		// The terms are one variable expression per variable of the argument. All role sets, and
		// the assured and all-variable sets, are taken from the argument, so nodes above see no
		// new variables.
		super(theArg, ImmutableList.copyOf(theArg.getAllVars().stream().map(Expressions::variable).iterator()), ReasoningOperatorType.Expand,
		      theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(),
		      theArg.getAssuredVars(), theArg.getAllVars());
	}

	@Override
	public ReasoningOperator translate(final ExecutionContext theExecutionContext, final Operator theNode) throws TranslateException {
		return new ExpandOperator(theExecutionContext, theNode);
	}

	public void estimate(final Costs.CostingContext theContext) {
		// Costing is delegated to ReasoningCosts.
		ReasoningCosts.estimate(this, theContext);
	}

	@Override
	public PlanNode copy() {
		// The copy keeps the same argument node and the cost and cardinality already set.
		return new ExpandPlanNode(getArg(), getCost(), getCardinality());
	}

	@Override
	protected ReasoningNodeBuilder createBuilder() {
		return new Builder();
	}

	protected boolean canEquals(Object theObj) {
		return theObj instanceof ExpandPlanNode;
	}

	/**
	 * The equals of a value come out together, not in the order of the argument.
	 */
	@Override
	public SortType getSortType() {
		return SortType.UNSORTED;
	}

	@Override
	public String toString() {
		return "SameAsExpand(" + getAssuredVars() + ")";
	}

	static class Builder extends AbstractReasoningNodeBuilder {

		@Override
		protected ExpandPlanNode createNode() {
			// Only the argument, cost and cardinality gathered by the builder are used, because
			// the constructor derives the terms from the argument.
			return new ExpandPlanNode(mArg, mCost, mCardinality);
		}
	}

	public static ExpandPlanNode create(PlanNode theArg) {
		// The cast holds because this builder's createNode always returns an ExpandPlanNode.
		return (ExpandPlanNode) new Builder().type(ReasoningOperatorType.Expand)
		                                     .arg(theArg)
		                                     .build();
	}
}
