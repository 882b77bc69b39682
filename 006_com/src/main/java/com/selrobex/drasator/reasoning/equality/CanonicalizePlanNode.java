/*
 * Plan node of the Equality reasoning type that stands for canonicalizing the bindings of a single
 * binding argument. It takes its variable roles, assured variables and sort order straight from
 * its argument, and it declares that it may produce duplicates. The optimizer builds it through
 * create, which goes through the nested builder, and at evaluation translate turns it into the
 * canonicalize operator.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

public class CanonicalizePlanNode extends AbstractReasoningPlanNode {

	/**
	 * Passed to the base as the duplicates flag: distinct values that share one canonical value
	 * can yield equal solutions.
	 */
	private static final boolean HAS_DUPLICATES = true;

	CanonicalizePlanNode(final PlanNode theArg,
			final double theCost, final double theCardinality) {
		super(theArg,
				HAS_DUPLICATES,
				Sets.<Integer>newLinkedHashSet(), Sets.<Integer>newLinkedHashSet(), ImmutableList.of(),
				ReasoningOperatorType.Equality, theCost, theCardinality,
				theArg.getSubjectVars(), theArg.getPredicateVars(),
				theArg.getObjectVars(), theArg.getContextVars(),
				theArg.getAssuredVars(), theArg.getAllVars());
		// Checked after the super call, so the base has already read the argument's variables; a
		// non-binding argument is rejected with IllegalArgumentException.
		Preconditions.checkArgument(theArg instanceof BindingPlanNode, "Invalid plan node argument: %s", theArg);
	}

	@Override
	public ReasoningOperator translate(final ExecutionContext theExecutionContext, final Operator theNode) throws TranslateException {
		return new CanonicalizeOperator(theExecutionContext, theNode);
	}

	@Override
	public PlanNode copy() {
		// The copy shares the same argument instance and keeps its cost and cardinality.
		return new CanonicalizePlanNode(getArg(), getCost(), getCardinality());
	}

	@Override
	protected ReasoningNodeBuilder createBuilder() {
		return new EqualityPlanNodeNodeBuilder();
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof CanonicalizePlanNode;
	}

	@Override
	public SortType getSortType() {
		// The node reports its argument's sort; the operator keeps that order by reordering
		// canonicalized solutions through a priority queue.
		return getArg().getSortType();
	}

	@Override
	public String toString() {
		return "Canonicalize(" + getAssuredVars() + ")";
	}

	static class EqualityPlanNodeNodeBuilder extends AbstractReasoningNodeBuilder {
		@Override
		protected CanonicalizePlanNode createNode() {
			return new CanonicalizePlanNode(mArg,
					mCost, mCardinality);
		}
		@Override
		public SortType getSortType() {
			return getArg().getSortType();
		}
	}

    public static CanonicalizePlanNode create(final BindingPlanNode theArg) {
    	// The cast holds because the builder's createNode always returns a CanonicalizePlanNode.
    	return (CanonicalizePlanNode)new EqualityPlanNodeNodeBuilder().type(ReasoningOperatorType.Equality).arg(theArg).build();
    }
    
}
