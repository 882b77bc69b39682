/*
 * Grouping operator with no aggregates, which hands all grouping to the base class, optionally
 * with a distinct-solutions filter factory, and adds only visitor dispatch and fixed text output.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

/**
 * Implements the group by phase of a query by grouping the solutions from the argument operator.
 * </p>
 */
final class GroupifyOp extends AbstractGroupOp<SolutionSequence.ResettableBuilder>
                       implements GroupByOperator {

	GroupifyOp(ExecutionContext theContext, Operator theArg, final DistinctSolutionsFilterFactory theFilterFactory) {
		// The filter factory is handed to the base class for distinct-style grouping.
		super(theContext, theArg, theFilterFactory);
	}

	GroupifyOp(ExecutionContext theContext, Operator theArg) {
		super(theContext, theArg);
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Groupify";
	}

	@Override
	protected String render() {
		// No group variables or aggregates are held here, so there is nothing to render.
		return "";
	}
}
